/*
 * Shows a custom-layout dialog with two buttons and returns a promise that resolves, on dismissal,
 * to true if the positive button was pressed and false otherwise. Both button handlers record the
 * choice in a shared flag and dismiss the dialog held in the static field. The dismiss listener
 * then clears that field and resolves the promise with the flag.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicBoolean;

public class SampleLessonCompletedDialogFactory extends DialogFactory {
    private static MaterialDialog dialog = null;

    public static Promise show(Context context) {
        final Promise.Deferred deferred = Promise.defer();

        // Mutable holder the anonymous listeners can write to; it starts false, so a dismissal
        // that does not go through the positive button resolves the promise with false.
        final AtomicBoolean result = new AtomicBoolean(false);

        View view = LayoutInflater.from(context).inflate(R.layout.sample_lesson_dialog, null, false);
        { // Setup custom view
            Button positiveButton = (Button)view.findViewById(R.id.sample_lesson_dialog_positive);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before dismissing because dismissing runs the listener that
                    // reads it.
                    result.set(true);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            Button negativeButton = (Button)view.findViewById(R.id.sample_lesson_dialog_negative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.set(false);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        // The handlers read this static field when clicked, not when created, so they dismiss
        // whichever dialog was stored last.
        dialog = builder(context)
        .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        .customView(view, false)
        .positiveText("")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The field lets go of a dismissed dialog, so it keeps no activity alive.
                        if (SampleLessonCompletedDialogFactory.dialog == dialog) {
                            SampleLessonCompletedDialogFactory.dialog = null;
                        }
                        // Resolves with the flag's last value: true only if the positive button
                        // was the last one pressed.
                        deferred.resolve(result.get());
                    }
                })
        .show();

        return deferred.promise;
    }
}
