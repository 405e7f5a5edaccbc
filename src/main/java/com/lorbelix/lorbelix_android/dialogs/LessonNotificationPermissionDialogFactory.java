/*
 * Shows a lesson notification notice with a single OK button, and once it is dismissed resolves a
 * promise with whether OK was pressed. The button callback records the answer and the dismiss
 * listener resolves with it.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class LessonNotificationPermissionDialogFactory extends DialogFactory {

    public static Promise show(Context context) {

        final Promise.Deferred deferred = Promise.defer();
        // Holder that starts true and can be changed by the anonymous callback; with only a
        // positive button and no cancel, the answer is true whenever OK closes the dialog.
        final AtomicBoolean result = new AtomicBoolean(true);

        DialogFactory.builder(context)
                .title(R.string.dialog_lesson_notification_permission_title)
                .content(R.string.dialog_lesson_notification_permission_content)
                .positiveText(R.string.common_ok)
                .cancelable(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Records whether the pressed action was the positive button.
                        result.set(which == DialogAction.POSITIVE);
                    }

                })
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deferred.resolve(result.get());
                    }

                })
                .show();

        return deferred.promise;
    }

}
