/*
 * Asks the user for a promo code and resolves a promise with the entered text, or with null when
 * nothing is sent. The input callback stores the text in a shared holder, the dismiss listener
 * resolves with that holder, and the negative button resolves with null.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;

import java.util.concurrent.atomic.AtomicReference;

public class PromoCodeDialogFactory extends DialogFactory {

    public static Promise show(Context context) {

        final Promise.Deferred deferred = Promise.defer();
        // Holds the entered code for the dismiss listener; it stays null unless the input callback
        // runs.
        final AtomicReference<String> result = new AtomicReference<>();

        // The input has no hint, an empty prefill, and the flag that forbids empty input, so
        // sending needs at least one character.
        builder(context)
                .title(R.string.settings_promo_code_title)
                .content(R.string.settings_promo_code_message)
                .positiveText(R.string.settings_promo_code_send)
                .negativeText(R.string.common_cancel)
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(null, "", false, new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Stores the text as a String so the promise carries plain text, not the
                        // editable CharSequence.
                        result.set(input.toString());
                    }

                })
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any close resolves here. If the code was not sent, the holder is still
                        // null, so the promise gets null.
                        deferred.resolve(result.get());
                    }

                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The cancel button resolves null directly; the later dismiss then also
                        // calls resolve with the holder, which is still null.
                        deferred.resolve(null);
                    }

                })
                .show();

        return deferred.promise;
    }

}
