/*
 * Lets the user choose a date and then a time for a lesson, sends the merged moment to the lesson
 * service and reports the outcome on screen. The promise chain hands the picked date to the time
 * picker, merges the time into it, formats it and awaits the schedule response. Each step returns
 * null when given null, so a null value skips the remaining work. Offline, only an explanatory
 * dialog appears.
 */
package com.lorbelix.lorbelix_android.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.DatePickerDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.MessageDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.TimePickerDialogFactory;
import com.lorbelix.lorbelix_android.models.ClassScheduleResponse;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SchedulingHelper {

    private Services services;
    private Context context;
    /**
     * The quoted T and Z are literal text; the formatter is switched to GMT below so the trailing
     * Z matches the zone actually written.
     */
    private String scheduleDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private Calendar scheduleCalendar;
    private Lesson lesson;

    public SchedulingHelper(Context context, Services services, Lesson lesson) {
        this.services = services;
        this.context = context;
        this.lesson = lesson;
    }

    public void showDateTimePickers() {
        if (services.getConnectivityService().isOnline()) {
            // The context is cast to Activity here and for the time picker, so a context that is
            // not an Activity throws ClassCastException.
            DatePickerDialogFactory.create((Activity) context).then(new Promise.Callback<Calendar>() {
                @Override
                public Object run(Calendar value) throws Throwable {
                    if (value == null) {
                        return null;
                    }

                    scheduleCalendar = value;

                    return TimePickerDialogFactory.create((Activity) context, scheduleCalendar);
                }
            }).then(new Promise.Callback<Calendar>() {
                @Override
                public Object run(Calendar value) throws Throwable {
                    if (value == null) {
                        return null;
                    }

                    // Only hour, minute and second come from the time picker, and the day stays
                    // the one from the date picker, so picking 14:30 keeps the chosen date and
                    // sets 14:30:00.
                    scheduleCalendar.set(Calendar.HOUR_OF_DAY, value.get(Calendar.HOUR_OF_DAY));
                    scheduleCalendar.set(Calendar.MINUTE, value.get(Calendar.MINUTE));
                    scheduleCalendar.set(Calendar.SECOND, value.get(Calendar.SECOND));

                    SimpleDateFormat dateFormat = new SimpleDateFormat(scheduleDateFormat);
                    // Converts local wall time to UTC, so 14:30 in a zone two hours ahead is
                    // written as 12:30:00Z.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String date = dateFormat.format(scheduleCalendar.getTime());

                    return services.getLessonService().sendScheduleLesson(lesson.getId(), date);
                }
            }).then(new Promise.Callback<ClassScheduleResponse>() {
                @Override
                public Object run(ClassScheduleResponse value) throws Throwable {
                    if (value == null) {
                        return null;
                    }

                    // Zero in ok means failure; any other value counts as success, and the server
                    // message is shown as a toast.
                    if (value.getOk() == 0) {
                        services.getMessageService().showErrorMessage(R.string.lesson_card_scheduled_error);
                    } else {
                        Toast.makeText(context, value.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                    return null;
                }
            }).error(new Promise.Callback() {
                @Override
                public Object run(Object error) throws Throwable {
                    services.getMessageService().showErrorMessage(R.string.lesson_card_scheduled_error);
                    return null;
                }
            });
        } else {
            MessageDialogFactory.show(context, R.string.dialog_offline_schedule_class_title, R.string.dialog_offline_schedule_class_content);
        }
    }
}
