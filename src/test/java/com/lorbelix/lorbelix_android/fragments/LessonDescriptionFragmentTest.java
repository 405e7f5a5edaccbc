/*
 * Exercises the lesson page opened from the live and recordings lists. A free lesson shows booking
 * and a premium one shows the membership proposal instead of join and booking. A lesson whose
 * start time passes while the app is in the background must offer join on return. Booking is
 * toggled by swipe and by button, with the button text, icon and the lesson service's bookings all
 * following. Favourites are toggled from the action menu: a downloaded one asks before its file is
 * deleted, and a premium one is locked behind a subscription dialog.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.google.gson.JsonObject;
import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.Lesson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

/** J14 the lesson page, J15 booking and favourites from it. */
public class LessonDescriptionFragmentTest extends LessonJobsApp {

    @Test
    public void aLessonFromTheListShowsItsPageAndAPremiumOneOffersMembershipInsteadOfJoinAndBooking() throws Exception {
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        openLesson("Besser schlafen");
        assertEquals("Besser schlafen", ((TextView) view(R.id.lesson_description_name)).getText().toString());
        // A free lesson shows the booking button and hides the membership proposal.
        assertEquals(View.VISIBLE, view(R.id.lesson_description_booking_button).getVisibility());
        assertEquals(View.GONE, view(R.id.lesson_description_membership_proposal_container).getVisibility());

        click(R.id.lesson_description_instructor_image);
        awaitResumed(InstructorFragment.class);
        // System back leaves the instructor page, then the page's own back button returns to the
        // list so the next lesson opens from there.
        activity.onBackPressed();
        click(R.id.lesson_description_back_button);

        openLesson("Core Strength");
        // The proposal becomes visible only after the lesson data is known, so it is awaited; then
        // join and booking must both be gone.
        await(() -> view(R.id.lesson_description_membership_proposal_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.lesson_description_join_button).getVisibility());
        assertEquals(View.GONE, view(R.id.lesson_description_booking_button).getVisibility());
    }

    @Test
    public void aLessonThatBecomesJoinableWhileItsPageIsOpenOffersJoinInsteadOfBookingOnReturn() throws Exception {
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        LessonDescriptionFragment page = openLesson("Besser schlafen");
        assertEquals(View.GONE, view(R.id.lesson_description_join_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.lesson_description_booking_button).getVisibility());

        // Its start comes while the app is in the background.
        JsonObject started = Utils.getGson().toJsonTree(page.lesson).getAsJsonObject();
        started.addProperty("start_time", Utils.isoTimestamp(new Date()));
        page.setLesson(Utils.fromJson(started.toString(), Lesson.class));
        // Running the whole pause-stop-start-resume cycle mimics leaving and returning to the app;
        // the page must rebuild its buttons on return from the new start time.
        controller.pause().stop().start().resume();
        idle();
        assertEquals(View.VISIBLE, view(R.id.lesson_description_join_button).getVisibility());
        assertEquals(View.GONE, view(R.id.lesson_description_booking_button).getVisibility());
    }

    @Test
    public void bookingBySwipeOrButtonTogglesTheButtonAndIconAndTheServersBookings() throws Exception {
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        // Swiping the row books from the list; declining the calendar offer leaves only the
        // booking to check.
        swipe("Besser schlafen");
        await(() -> dialogShows("Add to calendar?"));
        clickText("No, thanks");
        assertTrue(ids(activity.getLessonService().getMyBookings()).contains(105L));
        openLesson("Besser schlafen");
        TextView booking = view(R.id.lesson_description_booking_button);
        ImageView icon = view(R.id.lesson_description_favourite_icon);
        assertEquals("Cancel booking", booking.getText().toString());
        // A booked lesson shows an icon drawable, which the cancel below clears to null.
        assertNotNull(icon.getDrawable());

        click(R.id.lesson_description_booking_button);
        await(() -> "Book".equals(booking.getText().toString()));
        assertNull(icon.getDrawable());
        assertFalse(ids(activity.getLessonService().getMyBookings()).contains(105L));
    }

    @Test
    public void favouritesToggleFromTheMenuRemovingADownloadedOneAsksFirstAndAPremiumOneIsLocked() throws Exception {
        // Lesson 202, a favourite, downloaded earlier.
        File download = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloadService/bGVzc29ucw/downloaded/MjAy");
        download.getParentFile().mkdirs();
        // createNewFile returns true only when no file existed, so the test fails if a previous
        // run left one behind.
        assertTrue(download.createNewFile());
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        FloatingActionButton favourite = view(R.id.lesson_description_action_favourite);
        fab(R.id.lesson_description_action_favourite);
        // The action's label switching to "Remove" is the sign that the toggle took effect.
        await(() -> "Remove from favourites".equals(favourite.getLabelText()));
        assertTrue(ids(activity.getLessonService().getFavoriteRecordings()).contains(204L));

        click(R.id.lesson_description_back_button);
        openLesson("Fünf Minuten Ruhe");
        fab(R.id.lesson_description_action_favourite);
        // Removing a downloaded favourite must ask first; once confirmed, the download file is
        // deleted.
        assertTrue(dialogShows("This lesson is downloaded. Removing it from favourites also deletes the download."));
        clickText("Remove");
        await(() -> "Add to favourites".equals(((FloatingActionButton) view(R.id.lesson_description_action_favourite)).getLabelText()));
        assertFalse(download.exists());

        click(R.id.lesson_description_back_button);
        openLesson("Power Vinyasa");
        await(() -> view(R.id.lesson_description_membership_proposal_container).getVisibility() == View.VISIBLE);
        fab(R.id.lesson_description_action_favourite);
        // A premium lesson's favourite action opens a subscription dialog leading to the plans
        // page, and the lesson is not added to favourites.
        assertTrue(dialogShows("Favourites need a subscription."));
        clickText("See plans");
        await(() -> fragment(SubscriptionFragment.class) != null);
        assertFalse(ids(activity.getLessonService().getFavoriteRecordings()).contains(203L));
    }
}
