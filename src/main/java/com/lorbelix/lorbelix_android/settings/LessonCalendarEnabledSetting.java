/*
 * Checkbox row that mirrors the lesson-calendar preference and, on tap, toggles it. The toggle
 * asks for calendar write permission, stores the new value (forced off if permission was refused),
 * loads the user's bookings and adds or removes a calendar event for each. While the preference is
 * off, removesSettings asks for the calendar selection row to be removed. A running flag stops a
 * second tap from starting another chain.
 */
package com.lorbelix.lorbelix_android.settings;

import android.Manifest;
import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LessonCalendarEnabledSetting extends Setting {

    /**
     * Target state shared between action and its callbacks; every tap overwrites it, including
     * taps made while a chain is running.
     */
    private boolean newEnabled;
    /**
     * Raised before the permission request and lowered on both the success and the error path, so
     * only one chain runs at a time.
     */
    private boolean actionRunning;

    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_lesson_calendar_enabled_name);
    }

    @Override
    public String getValueSync(Context context, Services services) {
        return context.getString(R.string.settings_lesson_calendar_enabled_value);
    }

    @Override
    public Type getType() {
        return Type.Checkbox;
    }

    @Override
    public boolean isCheckedSync(Context context, Services services) {
        return services.getPreferenceService().isLessonCalendarEnabled();
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }

    /**
     * Follows the stored preference, not newEnabled. Example: preference false returns
     * {LessonCalendarSelectionSetting}; preference true returns whatever the base class returns.
     */
    @Override
    public Set<Class<? extends Setting>> removesSettings(Context context, Services services) {

        if (!isCheckedSync(context, services)) {
            Set<Class<? extends Setting>> removedSettings = new HashSet<>();
            removedSettings.add(LessonCalendarSelectionSetting.class);
            return removedSettings;
        }

        return super.removesSettings(context, services);
    }

    @Override
    public Promise action(final Context context, final Services services) {

        // Read before the running check so a second tap before the permission answer updates the
        // target state. The running chain then stores the latest value, and the events follow
        // the stored preference.
        newEnabled = !services.getPreferenceService().isLessonCalendarEnabled();

        if (actionRunning) {
            // still running: nothing to do
            return Promise.resolve(null);
        }
        // Set before the permission request so taps while the permission prompt is showing hit the
        // guard above.
        actionRunning = true;

        return services.getPermissionService().requestPermission(Manifest.permission.WRITE_CALENDAR)
                .then(new Promise.Callback<Boolean>() {
                    @Override
                    public Object run(Boolean result) throws Throwable {
                        // Only enabling is downgraded. Example: the preference is false, so
                        // newEnabled is true; if permission is refused, false is stored and events
                        // are removed. Disabling proceeds whatever the result.
                        if (newEnabled && !result) {
                            // permission denied
                            newEnabled = false;
                        }
                        // The preference is saved before bookings are fetched, so a failed fetch
                        // leaves the new value stored while calendar events stay as they were.
                        services.getPreferenceService().setLessonCalendarEnabled(newEnabled);

                        return services.getLessonService().getMyBookings();
                    }
                })
                .then(new Promise.Callback<List<Lesson>>() {
                    @Override
                    public Object run(List<Lesson> bookedLessons) throws Throwable {
                        // Cleared before the loop; if an add or remove call throws, the error
                        // handler clears it again.
                        actionRunning = false;

                        // An empty booking list changes nothing in the calendar.
                        for (Lesson lesson : bookedLessons) {
                            // The stored preference is read for each lesson, so a value saved by a
                            // later tap's chain is picked up mid-loop.
                            if (services.getPreferenceService().isLessonCalendarEnabled()) {
                                services.getCalendarService().addLessonEvent(lesson);
                            } else {
                                services.getCalendarService().removeLessonEvent(lesson);
                            }
                        }
                        return null;
                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object error) throws Throwable {
                        actionRunning = false;

                        services.getErrorService().defaultErrorHandler(error);
                        return null;
                    }
                });
    }
}
