/*
 * Tells the user their subscription has ended, offering to subscribe or cancel with stacked
 * buttons. The subscribe button pushes the subscription screen through the fragment service. The
 * returned promise resolves with null on any dismissal, so callers cannot learn from it which
 * button was chosen.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.SubscriptionFragment;
import com.lorbelix.lorbelix_android.services.Services;

public class SubscriptionEndedDialogFactory extends DialogFactory {
    public static Promise create(Context context, final Services services) {
        final Promise.Deferred deferred = Promise.defer();

        builder(context)
        .title(R.string.dialog_subscription_ended_title)
        .content(R.string.dialog_subscription_ended_content)
        .positiveText(R.string.dialog_subscription_ended_subscribe)
        .negativeText(R.string.dialog_subscription_ended_cancel)
        .forceStacking(true)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Navigation starts from the button callback; the promise is resolved separately,
                // only when the dialog is dismissed.
                services.getFragmentService().pushFragment(SubscriptionFragment.class);
            }
        })
        .dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deferred.resolve(null);
            }
        })
        .show();

        return deferred.promise;
    }
}
