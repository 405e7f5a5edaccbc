/*
 * Settings row for choosing which calendar receives lesson events. Its value is loaded
 * asynchronously as the selected calendar's display name, or a "no calendar" string when none is
 * selected. It is clickable only when more than one calendar is listed. On click it shows the
 * selection dialog; if a different calendar was chosen, it removes every booked lesson's event and
 * then adds them all again. On failure it writes the old calendar name back into the preference.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.LessonCalendarSelectionDialogFactory;
import com.lorbelix.lorbelix_android.models.CalendarInfo;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.ArrayList;
import java.util.List;

public class LessonCalendarSelectionSetting extends Setting {

    /**
     * Raised only after the dialog returns a calendar and lowered when bookings arrive or on
     * error, so it is false while the dialog is open.
     */
    private boolean actionRunning;


    @Override
    public String getValueSync(Context context, Services services) {

        // this only appears as an updated value
        return " ";
    }

    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_lesson_calendar_selection_name);
    }

    /**
     * Example: a selected calendar resolves to its display name; a null selection resolves to the
     * localized "no calendar" text.
     */
    @Override
    public Promise getValue(final Context context, final Services services) {

        return services.getCalendarService().getSelectedCalendar()
                .then(new Promise.Callback<CalendarInfo>() {
                    @Override
                    public Object run(CalendarInfo selectedCalendar) throws Throwable {
                        if (selectedCalendar != null) {
                            return selectedCalendar.getDisplayName();
                        } else {
                            return context.getString(R.string.settings_lesson_calendar_selection_no_calendar);
                        }
                    }
                });
    }

    @Override
    public Promise isClickable(Context context, Services services) {

        // not clickable when only 1 calendar available
        return services.getCalendarService().getCalendars()
                .then(new Promise.Callback<List<CalendarInfo>>() {
                    @Override
                    public Object run(List<CalendarInfo> calendarInfos) throws Throwable {
                        // With no calendar list (permission refused), zero or one calendar there is
                        // nothing to choose, so the row is not clickable.
                        return calendarInfos != null && calendarInfos.size() > 1;
                    }
                });
    }

    @Override
    public Promise action(final Context context, final Services services) {

        // Captured before the dialog opens; used below both to detect a change and to restore the
        // preference on error.
        final String oldCalendar = services.getPreferenceService().getSelectedCalendarName();


        if (actionRunning) {
            // still running: nothing to do
            return Promise.resolve(null);
        }

        return LessonCalendarSelectionDialogFactory.show(context, services.getPreferenceService(), services.getCalendarService())
                .then(new Promise.Callback<CalendarInfo>() {
                    @Override
                    public Object run(CalendarInfo calendarInfo) throws Throwable {
                        actionRunning = true;

                        // The chosen calendar is passed along with the bookings promise so that
                        // spread receives both as separate arguments, in this order.
                        return Promise.all(services.getLessonService().getMyBookings(), calendarInfo);
                    }
                })
                .spread(new Promise.Spread2<List<Lesson>, CalendarInfo>() {
                    @Override
                    public Object run(final List<Lesson> bookedLessons, CalendarInfo calendarInfo) throws Throwable {
                        // Lowered before the remove and add chains run, so those steps are not
                        // covered by the guard.
                        actionRunning = false;

                        // The old events are removed before adding, so a booked lesson does not
                        // end up in both calendars. This inner chain is returned, so its failures
                        // reach the error handler below.
                        if (!calendarInfo.getName().equals(oldCalendar)) {
                            // All removals start together; Promise.all waits for every one before
                            // any addition starts.
                            List<Promise> promises = new ArrayList<>();
                            for (Lesson lesson : bookedLessons) {
                                promises.add(services.getCalendarService().removeLessonEvent(lesson));
                            }
                            return Promise.all(promises).then(new Promise.Callback<Object>() {
                                @Override
                                public Object run(Object result) throws Throwable {
                                    List<Promise> promises = new ArrayList<>();
                                    for (Lesson lesson : bookedLessons) {
                                        promises.add(services.getCalendarService().addLessonEvent(lesson));
                                    }
                                    return Promise.all(promises);

                                }
                            });
                        }

                        return null;

                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object error) throws Throwable {
                        actionRunning = false;
                        // Restores the name captured before the dialog, whichever step failed.
                        services.getPreferenceService().setSelectedCalendarName(oldCalendar);
                        services.getErrorService().defaultErrorHandler(error);
                        return null;
                    }
                });
    }
}
