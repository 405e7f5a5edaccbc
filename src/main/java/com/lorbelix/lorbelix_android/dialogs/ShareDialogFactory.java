/*
 * Lets the user pick an app to share to from a three-column grid, or copy the share text to the
 * clipboard. The grid lists installed activities for the share intent whose package is in a
 * configured array or is the default SMS app, followed by one blank entry for copying. A click
 * maps the package to a channel name, adjusts and sends the intent or copies its text, reports the
 * share to tracking, and dismisses the dialog. Every dismissal resolves the returned promise with
 * null.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.SharingAdapter;
import com.lorbelix.lorbelix_android.models.ShareInfo;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareDialogFactory extends DialogFactory {
    /**
     * Shared across calls; the click handler dismisses whichever dialog was created last.
     */
    private static MaterialDialog dialog = null;

    public static Promise create(final Context context, final ShareInfo shareInfo, Services services) {
        final Promise.Deferred deferred = Promise.defer();

        // Order is the matching activities followed by the blank copy entry, so the click handler
        // treats the last position as the copy option.
        final List<ResolveInfo> list = getFilteredIntentList(context, shareInfo.getShareIntent());
        SharingAdapter sharingAdapter = new SharingAdapter(context, list, context.getPackageManager());

        sharingAdapter.setOnClickListener(new SharingAdapter.OnShareClickListener() {
            @Override
            public void onItemClickListener(int position) {
                // For the last position this is the blank ResolveInfo, which is why the package
                // name is read only in the else branch.
                ResolveInfo info = list.get(position);
                String packageName = null;

                String channel;
                if (position == list.size() - 1) {
                    channel = "copy";
                } else {
                    packageName = info.activityInfo.packageName;
                    // Packages not listed below, such as a default SMS app with another package
                    // name, fall through to sms.
                    switch (packageName) {

                        case "com.whatsapp":
                            channel = "whatsapp";
                            break;
                        case "com.viber.voip":
                            channel = "viber";
                            break;
                        case "com.facebook.orca":
                            channel = "facebook_messenger";
                            break;
                        case "com.facebook.katana":
                            channel = "facebook";
                            break;
                        case "com.twitter.android":
                            channel = "twitter";
                            break;
                        case "com.google.android.apps.plus":
                            channel = "google_plus";
                            break;
                        case "com.htc.android.mail":
                        case "com.google.android.gm":
                        case "com.android.email":
                        case "com.samsung.android.email.composer":
                            channel = "email";
                            break;
                        case "com.android.mms":
                            channel = "sms";
                            break;
                        default:
                            channel = "sms";
                            break;
                    }
                }

                // Set before the checks below and before tracking, which receives the same
                // ShareInfo.
                shareInfo.setChannel(channel);

                // For email the intent's EXTRA_TEXT is replaced with a localized line, a newline,
                // then the original text, and that combined text is what gets sent.
                if (shareInfo.getChannel().equals("email")) {
                    String title = context.getString(R.string.sharing_email_extra_text) + "\n";
                    String text = shareInfo.getShareIntent().getStringExtra(Intent.EXTRA_TEXT);
                    shareInfo.getShareIntent().putExtra(Intent.EXTRA_TEXT, title + text);
                }

                if (!shareInfo.getChannel().equals("copy")) {
                    // Points the intent at the chosen app's package before launching it.
                    shareInfo.getShareIntent().setPackage(info.activityInfo.packageName);

                    context.startActivity(shareInfo.getShareIntent());
                } else {
                    // Copies the intent's EXTRA_TEXT rather than launching anything, then confirms
                    // with a short toast.
                    services.getSystemService().copyToClipboard(shareInfo.getShareIntent().getStringExtra(Intent.EXTRA_TEXT));
                    Toast.makeText(context, context.getString(R.string.sharing_text_copied), Toast.LENGTH_SHORT).show();
                }

                // Runs for both the launch and the copy path, after the action.
                services.getTrackingService().trackShare(shareInfo);

                if (dialog != null) {
                    // Dismissing runs the dismiss listener, which resolves the promise.
                    dialog.dismiss();
                }
            }
        });

        RecyclerView sharingList = new RecyclerView(context);
        sharingList.setLayoutManager(new GridLayoutManager(context, 3));
        sharingList.setAdapter(sharingAdapter);

        // The negative button has no own callback, and cancelling with back is allowed; either way
        // only the dismiss listener resolves the promise.
        dialog = builder(context)
                .title(context.getString(R.string.share))
                .customView(sharingList, false)
                .positiveText("")
                .cancelable(true)
                .negativeText(context.getString(R.string.common_cancel))
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The field lets go of a dismissed dialog, so it keeps no activity alive.
                        if (ShareDialogFactory.dialog == dialog) {
                            ShareDialogFactory.dialog = null;
                        }
                        deferred.resolve(null);
                    }
                })
                .show();

        return deferred.promise;
    }

    /**
     * Builds the grid's item list: share-intent activities filtered by package, plus one trailing
     * blank entry.
     */
    private static List<ResolveInfo> getFilteredIntentList(Context context, Intent shareIntent) {
        List<String> includedPackages = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.sharing_app_packages)));

        // The default SMS package is added only on KitKat and later; if it is already in the
        // array, activities still appear once each, because the loop only tests membership.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            includedPackages.add(Telephony.Sms.getDefaultSmsPackage(context));
        }

        List<ResolveInfo> intentList = new ArrayList<>();
        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(shareIntent, 0);

        for (ResolveInfo app: activityList) {
            // An app with several matching activities contributes one entry per activity.
            if (includedPackages.contains(app.activityInfo.packageName)) {
                intentList.add(app);
            }
        }

        // Always appended, so even with no matching apps the grid shows at least the copy entry.
        intentList.add(new ResolveInfo()); // Extra item for the copy-to-clipboard option

        return intentList;
    }
}
