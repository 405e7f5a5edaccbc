/*
 * Shows a 24-hour time picker preset to the current time plus 21 minutes and returns a promise
 * resolved with the chosen time on today's date. A minimum time is applied when the given initial
 * date is not later than that preset time's date.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.app.Activity;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.lorbelix.lorbelix_android.Promise;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerDialogFactory {
    public static Promise create(Activity activity, final Calendar initialTime) {
        final Promise.Deferred deferred = Promise.defer();

        // Example: at 14:50 the picker opens at 15:11; at 23:50 it opens at 00:11 and the date
        // fields used below are the next day's.
        Calendar then = Calendar.getInstance();

        then.add(Calendar.MINUTE, 21);

        TimePickerDialog picker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                // Starts from the current date and time, so only hour, minute and second change
                // and the date stays today.
                Calendar selectedTime = new GregorianCalendar();
                selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selectedTime.set(Calendar.MINUTE, minute);
                selectedTime.set(Calendar.SECOND, second);

                // The promise is resolved only here; the picker offers no other path that resolves
                // it.
                deferred.resolve(selectedTime);
            }
        }, then.get(Calendar.HOUR_OF_DAY), then.get(Calendar.MINUTE), true);

        // Year, month and day are compared field by field, not as one date: an initial day 30
        // against day 5 of a later month fails the day test, so no minimum is set.
        if (initialTime.get(Calendar.YEAR) <= then.get(Calendar.YEAR) && initialTime.get(Calendar.MONTH) <= then.get(Calendar.MONTH) && initialTime.get(Calendar.DAY_OF_MONTH) <= then.get(Calendar.DAY_OF_MONTH)) {
            picker.setMinTime(then.get(Calendar.HOUR_OF_DAY), then.get(Calendar.MINUTE), 0);
        }

        picker.show(activity.getFragmentManager(), "timepicker");

        return deferred.promise;
    }
}
