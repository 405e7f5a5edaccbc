/*
 * Follows the free-sample path from the landing screen. The anonymous session cookie must be
 * stored, and the sample page must show its lesson with sign-up and login footers. Joining plays
 * lesson201. After more than 10 s of real time, the test fires the video's completion callback
 * itself, accepts the offer dialog, and must land on the onboarding starter.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.widget.VideoView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** J2: the free sample lesson, from the landing screen to the sign-up it offers. */
public class SampleLessonDescriptionFragmentTest extends RunningApp {
    @Test
    public void tryFreeOpensTheSampleWhoseRecordingEndsInTheSignUpOffer() throws Exception {
        start();
        awaitResumed(InitialFragment.class);
        click(R.id.initial_try_free_lesson_button);
        awaitResumed(SampleLessonDescriptionFragment.class);

        // The sample call's anonymous session is kept.
        assertTrue(activity.getPreferenceService().getSessionCookie().startsWith("sid="));
        assertEquals("Gentle Hatha for Beginners", ((TextView) view(R.id.lesson_description_name)).getText().toString());
        assertTrue(view(R.id.sample_lesson_footer_signup_button).isShown());
        assertTrue(view(R.id.sample_lesson_footer_login_button).isShown());

        click(R.id.lesson_description_join_button);
        awaitResumed(RecordingFragment.class);
        VideoView video = view(R.id.recording_video_view);
        assertEquals("http://127.0.0.1:8080/media/lesson201.mp4", shadowOf(video).getVideoURIString());

        // Watched long enough to count (config_attendance_end_event_timeout_seconds, on the wall clock).
        Thread.sleep(10_500);
        // The 10 500 ms sleep clears the 10 s threshold by half a second on the wall clock.
        // Completion is then triggered by calling the fragment's listener with a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        // The offer dialog's positive button is found by id and clicked directly; the idle lets
        // the resulting navigation run.
        ShadowDialog.getLatestDialog().findViewById(R.id.sample_lesson_dialog_positive).performClick();
        idle();
        awaitResumed(OnboardingStarterFragment.class);
    }
}
