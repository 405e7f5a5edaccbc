/*
 * Asks whether lesson calendar access may be used and resolves a promise with true or false once
 * the dialog closes. The button callback records the answer in a shared flag, and the dismiss
 * listener resolves with it, because dismissal follows the button press.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class LessonCalendarPermissionDialogFactory extends DialogFactory {

    public static Promise show(Context context) {

        final Promise.Deferred deferred = Promise.defer();
        // AtomicBoolean serves as a mutable holder the anonymous callbacks can capture. It starts
        // true, which is kept only if the dialog closes without a button callback.
        final AtomicBoolean result = new AtomicBoolean(true);

        builder(context)
                .title(R.string.dialog_lesson_calendar_permission_title)
                .content(R.string.dialog_lesson_calendar_permission_content)
                .positiveText(R.string.common_yes_please)
                .negativeText(R.string.common_no_thanks)
                .cancelable(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // True only for "yes please"; the negative button records false.
                        result.set(which == DialogAction.POSITIVE);
                    }

                })
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Resolving on dismiss, not in onAny, means the promise settles once the
                        // dialog has actually closed.
                        deferred.resolve(result.get());
                    }

                })
                .show();

        return deferred.promise;
    }

}
