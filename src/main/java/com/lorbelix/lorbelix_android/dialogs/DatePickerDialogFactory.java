/*
 * Wraps the material date picker dialog in a Promise, so callers chain on the user's choice
 * instead of registering listeners. The dialog is shown on the activity's fragment manager at
 * once, and the promise is returned before any choice is made.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.lorbelix.lorbelix_android.Promise;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class DatePickerDialogFactory {
    /**
     * Resolves to the picked day (at the current time of day), or to null when the dialog is
     * cancelled. Days before today can't be picked.
     */
    public static Promise create(Activity activity) {
        final Promise.Deferred deferred = Promise.defer();
        Calendar today = Calendar.getInstance();

        DatePickerDialog picker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();
                // set changes only year, month and day, so the time of day from getInstance stays;
                // monthOfYear is zero-based, like Calendar.MONTH.
                selectedDate.set(year, monthOfYear, dayOfMonth);
                deferred.resolve(selectedDate);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // The same today instance serves as both the starting date and the earliest selectable
        // day.
        picker.setMinDate(today);
        picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deferred.resolve(null);
            }
        });

        // The tag names the dialog within the activity's fragment manager.
        picker.show(activity.getFragmentManager(), "datepicker");

        return deferred.promise;
    }
}
