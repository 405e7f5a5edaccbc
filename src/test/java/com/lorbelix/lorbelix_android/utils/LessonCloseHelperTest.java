package com.lorbelix.lorbelix_android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.ContactFragment;
import com.lorbelix.lorbelix_android.fragments.FeedbackFragment;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingsFragment;

import org.junit.Test;

import java.time.Duration;

/** What closing a lesson offers: J22 feedback after the configured time, J23 the rating prompt after full attendances, and its ways to the store or to the contact form (J36). */
public class LessonCloseHelperTest extends LessonJobsApp {

    @Test
    public void watchingLongerThanTheFeedbackTimeOffersFeedbackOnClose() throws Exception {
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        // watch() runs on the wall clock, so this test takes over 31 real seconds.
        watch(Duration.ofSeconds(31));
        awaitResumed(FeedbackFragment.class);
    }

    @Test
    public void afterTheConfiguredFullAttendancesClosingALessonAsksForARatingNoOpensContactAndYesTheStore() throws Exception {
        startLoggedIn();
        // Two lessons attended in full before, as the app counts them.
        activity.getPreferenceService().incrementLessonFullAttendanceCount();
        activity.getPreferenceService().incrementLessonFullAttendanceCount();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        // A zero-length watch still closes the lesson. The prompt here rests on the two counted
        // attendances, not on this visit.
        watch(Duration.ZERO);
        await(() -> dialogShows("Do you enjoy Lorbelix?"));
        clickText("Not really");
        awaitResumed(ContactFragment.class);
        // Back from the contact form returns to the lesson page, where the next watch() starts.
        activity.onBackPressed();
        await(() -> fragment(LessonDescriptionFragment.class).isResumed());

        // Not marked as answered, so the next close asks again.
        watch(Duration.ZERO);
        await(() -> dialogShows("Do you enjoy Lorbelix?"));
        clickText("Yes!");
        await(() -> dialogShows("Would you rate us in the store?"));
        clickText("Rate now");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.lorbelix.lorbelix_android", store.getDataString());
        // Only "Rate now" marks the question as shown; "Not really" left it unmarked, which is why
        // the second close asked again.
        assertTrue(activity.getPreferenceService().isRatingQuestionDialogShown());
    }

    /** Plays the open lesson for that long (the app counts attendance by the wall clock), then closes it with back. */
    private void watch(Duration time) throws Exception {
        click(R.id.lesson_description_join_button);
        awaitResumed(RecordingFragment.class);
        long end = System.currentTimeMillis() + time.toMillis();
        // Each step advances the main looper by 100 ms and also sleeps 100 ms of real time, so app
        // timers and wall-clock attendance move together. Duration.ZERO runs no step.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        activity.onBackPressed();
        // Idle after back, so whatever closing the lesson posts is shown before the caller checks
        // for it.
        idle();
    }
}
