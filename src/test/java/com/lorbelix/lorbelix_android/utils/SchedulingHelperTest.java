package com.lorbelix.lorbelix_android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.MyBookingsFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingsFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import backend.BackendServer;

/** J17: a recording scheduled for a picked day and time through the lesson page. */
public class SchedulingHelperTest extends LessonJobsApp {

    @Test
    public void thePickedDayAndTimeAreSentAndTheServersAnswerShowsAndTheItemIsUnderMyBookings() throws Exception {
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        Calendar time = pick(1);
        // This mirrors the server's answer "Reminder set for " + send_after, so parsing the toast
        // gives back the time that was sent, read as GMT.
        SimpleDateFormat gmt = new SimpleDateFormat("'Reminder set for 'yyyy-MM-dd'T'HH:mm:ss'Z'");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The time sent is the one the picker offered, to the minute.
        assertEquals(time.getTimeInMillis(), gmt.parse(ShadowToast.getTextOfLatestToast()).getTime(), 60_000);
        assertTrue(ids(activity.getLessonService().getScheduledLessons()).contains(204L));
        click(R.id.lesson_description_back_button);
        page(R.id.nav_my_bookings, MyBookingsFragment.class);
        await(() -> screenShows("Taukojumppa") && screenShows("Remove from schedule"));
    }

    @Test
    public void aScheduleTheServerRefusesShowsTheSchedulingError() throws Exception {
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        // A restarted server no longer knows the session, and refuses the request.
        backend.stop();
        backend = BackendServer.start(8080);
        pick(0);
        // The new server knows no sessions, so it answers 401 and the app shows its scheduling
        // error.
        await(() -> screenShows("The lesson could not be scheduled"));
    }

    /** Schedules through the page's button, picking the day that many days ahead and the time offered; returns the time. */
    private Calendar pick(int daysAhead) throws Exception {
        fab(R.id.lesson_description_action_schedule);
        // The date picker is added asynchronously, so wait until its fragment tag appears.
        await(() -> activity.getFragmentManager().findFragmentByTag("datepicker") != null);
        DatePickerDialog date = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("datepicker");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // Calendar.MONTH is zero-based, and the date picker's callback takes it the same way.
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        // Idle, so the date picker's OK opens the time picker before it is looked up by tag.
        idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("timepicker");
        assertNotNull(picker);
        // The time offered, as the picker shows it: the app's clock may run behind the test's
        int hour = Integer.parseInt(((TextView) picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.hours)).getText().toString());
        int minute = Integer.parseInt(((TextView) picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.minutes)).getText().toString());
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
        // The returned time is that day in the test's default time zone, with the hour and minute
        // the picker showed.
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        return day;
    }
}
