/*
 * Asks a yes/no question and resolves a promise with true only when the positive button closed the
 * dialog. The int overloads fill in default button labels and turn resource ids into text, and all
 * of them end in the String overload, which builds the dialog. The button callback records the
 * answer in a shared flag, and the dismiss listener resolves with it.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class QuestionDialogFactory extends DialogFactory {

    /**
     * Defaults the buttons to common_ok and common_cancel.
     */
    public static Promise show(Context context, int title, int content) {
        return show(context, title, content, R.string.common_ok, R.string.common_cancel);
    }

    public static Promise show(Context context, int title, int content, int positiveText) {
        return show(context, title, content, positiveText, R.string.common_cancel);
    }

    /**
     * A 0 id is passed on as null instead of calling getString, since 0 is never a valid resource
     * id. Example: negativeText 0 passes a null negative label.
     */
    public static Promise show(Context context, int title, int content, int positiveText, int negativeText) {
        return show(context,
                title != 0 ? context.getString(title) : null,
                content != 0 ? context.getString(content) : null,
                positiveText != 0 ? context.getString(positiveText) : null,
                negativeText != 0 ? context.getString(negativeText) : null
        );
    }

    public static Promise show(Context context, String title, String content, String positiveText, String negativeText) {

        final Promise.Deferred deferred = Promise.defer();
        // Starts false, so closing with back or an outside tap, which the cancelable dialog
        // allows, resolves false.
        final AtomicBoolean result = new AtomicBoolean(false);

        builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .cancelable(true)
                .onAny(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only the positive button sets true; the negative button sets false.
                        result.set(which == DialogAction.POSITIVE);
                    }

                })
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Resolves once per close with the recorded answer, after the dialog is
                        // gone.
                        deferred.resolve(result.get());
                    }

                })
                .show();

        return deferred.promise;
    }

}
