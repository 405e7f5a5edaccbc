/*
 * Shows a message dialog with one button and returns a promise that resolves with null once the
 * dialog closes. The overloads turn string resource ids into text, defaulting the button to
 * common_ok, and all of them end in the String overload, which builds the dialog.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;

public class MessageDialogFactory extends DialogFactory {

    /**
     * Each resource id passes through context.getString, so each one must be a valid string
     * resource.
     */
    public static Promise show(Context context, int title, int content) {
        return show(context,
                context.getString(title),
                context.getString(content),
                context.getString(R.string.common_ok));
    }

    public static Promise show(Context context, int title, String content) {
        return show(context,
                context.getString(title),
                content,
                context.getString(R.string.common_ok));
    }

    public static Promise show(Context context, int title, int content, int positiveText) {
        return show(context,
                context.getString(title),
                context.getString(content),
                context.getString(positiveText));
    }

    /**
     * The dialog can be cancelled, so back or an outside tap also dismisses it; the dismiss
     * listener resolves null on every close path, so callers can chain on any close.
     */
    public static Promise show(Context context, String title, String content, String positiveText) {
        final Promise.Deferred deferred = Promise.defer();

        builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .cancelable(true)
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
