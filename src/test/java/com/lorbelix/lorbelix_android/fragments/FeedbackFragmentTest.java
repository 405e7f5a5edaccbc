/*
 * Drives the lesson feedback screen through the shared app harness. One test rates a lesson by
 * touching the star row, types a comment, and sends it from the menu. It then checks the logged
 * POST body and that the screen closes back to the lesson page. The other test goes offline on the
 * lesson page before pressing the feedback action. It checks that a dialog explains why and that
 * no feedback screen is created.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/** J22: stars and a comment for a lesson, sent from its page; offline the page says so instead. */
public class FeedbackFragmentTest extends LessonJobsApp {

    @Test
    public void theTouchedStarsAndTheCommentGoToTheServerAndTheScreenCloses() throws Exception {
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        fab(R.id.lesson_description_action_feedback);
        awaitResumed(FeedbackFragment.class);

        ViewGroup stars = view(R.id.feedback_star_container);
        // Index 3 is the fourth star in the row; one pixel past its left edge lands the touch
        // inside it, which the request body later reports as rating 4.
        float x = stars.getChildAt(3).getX() + 1;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap; both go to the container, so its
        // own touch handling must pick the star from x alone.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        type(R.id.feedback_input, "Lovely pace");
        // The log capture is taken before sending, so the request lines written by the send land
        // in it.
        ByteArrayOutputStream log = log();
        shadowOf(activity).clickMenuItem(R.id.feedback_menu_send);
        // The feedback fragment disappearing is the sign that the send finished and the screen
        // popped itself.
        await(() -> fragment(FeedbackFragment.class) == null);

        assertTrue(log.toString().contains("POST http://127.0.0.1:8080/api/lessonfeedback"));
        assertTrue(log.toString().contains("{\"lesson_id\":204,\"rating\":4,\"comment\":\"Lovely pace\"}"));
        assertTrue(fragment(LessonDescriptionFragment.class).isResumed());
    }

    @Test
    public void offlineThePageShowsTheOfflineFeedbackDialog() throws Exception {
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        // Going offline after the lesson page is open means the connectivity check is the one made
        // when the action button is pressed.
        online(false);
        fab(R.id.lesson_description_action_feedback);
        assertTrue(dialogShows("Connect to the internet to give feedback."));
        assertTrue(fragment(FeedbackFragment.class) == null);
    }
}
