/*
 * Joins a live lesson from the live lessons list and tests it through the OpenTok Session hooks:
 * getConnected, startRemoteStream and endRemoteStream. The main test covers the teacher view, the
 * elapsed clock, the camera after a permission grant, and chat sent as a signal. It also covers
 * swapping to the teacher's next stream and rebuilding the sessions after the connection returns.
 * Finally it checks that attendance is recorded after more than 10 s. Other tests check the clock
 * after a reconnect while paused, and restarts that fall due while paused or after closing. They
 * also cover refusals when offline or without a subscription, leaving before the session answer,
 * and a session that cannot connect. The helpers join a named lesson, wait for the session answer,
 * and read chat signals from the log.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.R;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J18: a live lesson joined from the live lessons list, against the OpenTok stand-in. */
public class LiveLessonFragmentTest extends PlaybackApp {
    @Test
    public void aJoinedLessonShowsTheTeacherTheCameraAndChatFollowsTheTeachersStreamsAndRebuildsWhenBackOnline() throws Exception {
        // BLUETOOTH is a normal permission, which the system grants at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        startLoggedIn();
        join("Morning Hatha Flow");
        final ViewGroup teacherView = view(R.id.live_class_teacher_container);
        await(() -> teacherView.getChildCount() == 1);
        assertEquals(View.INVISIBLE, view(R.id.live_class_loading_container).getVisibility());
        final TextView elapsed = view(R.id.live_class_elapsed_time);
        final String then = elapsed.getText().toString();
        // The regex accepts only 10:00 through 19:59, so a clock that counted from zero at joining
        // would fail.
        assertTrue(then, then.matches("1\\d:\\d\\d"));
        // Waiting for the text to change proves the clock keeps ticking.
        await(() -> !then.contentEquals(elapsed.getText()));
        assertTrue(view(R.id.live_class_progress_bar).getLayoutParams().width > 0);

        click(R.id.live_class_enable_camera_button);
        // No system permission dialog appears in the test; the last request is read, the
        // permission is granted, and the result is fed back with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> ((ViewGroup) view(R.id.live_class_student_container)).getChildCount() == 1);
        assertEquals(View.VISIBLE, view(R.id.live_class_student_container_container).getVisibility());
        // Every seeded member is on trial for the camera
        assertEquals(View.VISIBLE, view(R.id.live_class_student_trial).getVisibility());

        click(R.id.live_class_show_bottom_bar_button);
        type(R.id.live_class_chat_input, "Hello");
        click(R.id.live_class_chat_send_button);
        assertEquals("Hello", ((TextView) view(R.id.live_class_chat_message_flash)).getText().toString());
        // A second press right after must not send another message: exactly one chat signal is
        // logged.
        click(R.id.live_class_chat_send_button);
        assertEquals(1, signals("chatmsg").size());
        // The logged signal names the students' session, the signal type, the sender's name and
        // the text.
        assertEquals("signal to lesson-101-students: chatmsg: Demo Member: Hello", signals("chatmsg").get(0));

        // The teacher starts a second stream, which waits until the watched one drops
        Session teacher = Session.getConnected("lesson-101-teacher");
        View firstStream = teacherView.getChildAt(0);
        Stream watched = teacher.getRemoteStreams().get(0);
        teacher.startRemoteStream();
        idle();
        // While the watched stream lives, the new stream does not replace the view on screen.
        assertSame(firstStream, teacherView.getChildAt(0));
        teacher.endRemoteStream(watched);
        idle();
        assertEquals(1, teacherView.getChildCount());
        // Once the watched stream ends, a single new view for the waiting stream takes its place,
        // with no loading overlay.
        assertNotSame(firstStream, teacherView.getChildAt(0));
        assertEquals(View.INVISIBLE, view(R.id.live_class_loading_container).getVisibility());

        View teacherBefore = teacherView.getChildAt(0);
        View studentBefore = ((ViewGroup) view(R.id.live_class_student_container)).getChildAt(0);
        online(false);
        // Losing the connection shows the loading overlay at once.
        assertEquals(View.VISIBLE, view(R.id.live_class_loading_container).getVisibility());
        online(true);
        // A different teacher Session object after coming back online shows the sessions were
        // rebuilt, not resumed.
        await(() -> Session.getConnected("lesson-101-teacher") != teacher && view(R.id.live_class_loading_container).getVisibility() == View.INVISIBLE);
        assertNotSame(teacherBefore, teacherView.getChildAt(0));
        await(() -> ((ViewGroup) view(R.id.live_class_student_container)).getChildCount() == 1
                && ((ViewGroup) view(R.id.live_class_student_container)).getChildAt(0) != studentBefore);

        // The end of a lesson is reported when the student stayed at least 10 s
        final long since = System.currentTimeMillis();
        // Real time is waited past 10.5 s, just beyond the 10 s minimum, so closing reports the
        // lesson as attended.
        await(() -> System.currentTimeMillis() - since > 10_500);
        click(R.id.live_class_close_button);
        await(() -> fragment(LiveLessonFragment.class) == null);
        await(() -> !history().getAttended().isEmpty());
        assertEquals(101, history().getAttended().get(0).getId());
    }

    @Test
    public void theLessonsClockRunsOnAfterTheConnectionChangedWhileTheAppWasAway() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        startLoggedIn();
        join("Morning Hatha Flow");
        await(() -> ((ViewGroup) view(R.id.live_class_teacher_container)).getChildCount() == 1);

        // The connection drops and returns while the activity is paused; after resume the clock
        // must still run.
        controller.pause();
        online(false);
        online(true);
        controller.resume();
        final TextView elapsed = view(R.id.live_class_elapsed_time);
        final String then = elapsed.getText().toString();
        await(() -> !then.contentEquals(elapsed.getText()));
    }

    @Test
    public void aRestartDueAfterTheLessonWasLeftWaitsForItsReturnAndNoneFollowsItsEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        startLoggedIn();
        join("Morning Hatha Flow");
        await(() -> ((ViewGroup) view(R.id.live_class_teacher_container)).getChildCount() == 1);
        final Session teacher = Session.getConnected("lesson-101-teacher");

        // Back online, then the app goes to the background before the restart is due
        online(false);
        online(true);
        controller.pause();
        // Four seconds of main-looper time pass while paused; the restart must wait, so the
        // teacher session is still the same object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(teacher, Session.getConnected("lesson-101-teacher"));
        controller.resume();
        await(() -> Session.getConnected("lesson-101-teacher") != null && Session.getConnected("lesson-101-teacher") != teacher);

        // Back online, then the lesson is closed before the restart is due
        online(false);
        online(true);
        click(R.id.live_class_close_button);
        // After closing, the same four seconds must start nothing: no fragment and no teacher
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(fragment(LiveLessonFragment.class));
        assertNull(Session.getConnected("lesson-101-teacher"));
    }

    @Test
    public void offlineTheLessonIsNotJoined() throws Exception {
        startLoggedIn();
        online(false);
        join("Morning Hatha Flow");
        assertTrue(shows(ShadowDialog.getLatestDialog(), activity.getString(R.string.dialog_offline_live_lesson_attend_content)));
        assertEquals(null, fragment(LiveLessonFragment.class));
    }

    @Test
    public void aMemberWhoCantAttendLiveIsToldTheSubscriptionEnded() throws Exception {
        start();
        logIn("replay@lorbelix.test", "replay1234");
        awaitResumed(MainFragment.class);
        join("Morning Hatha Flow");
        assertTrue(shows(ShadowDialog.getLatestDialog(), activity.getString(R.string.dialog_subscription_ended_title)));
        assertEquals(null, fragment(LiveLessonFragment.class));
    }

    @Test
    public void aLessonLeftBeforeItsSessionArrivesConnectsNothing() throws Exception {
        startLoggedIn();
        // The backend answers nothing while the test holds it
        synchronized (backend) {
            join("Morning Hatha Flow");
            await(() -> sent("GET /api/lessoninit/101"));
            click(R.id.live_class_close_button);
            await(() -> fragment(LiveLessonFragment.class) == null);
        }
        awaitSessionAnswer();
        // The late answer must not connect either session for a screen already closed.
        assertEquals(null, Session.getConnected("lesson-101-teacher"));
        assertEquals(null, Session.getConnected("lesson-101-students"));
    }

    @Test
    public void aSessionThatCantConnectEndsTheLessonOnce() throws Exception {
        startLoggedIn();
        synchronized (backend) {
            join("Morning Hatha Flow");
            await(() -> sent("GET /api/lessoninit/101"));
            // The connection drops while the session request is still pending.
            online(false);
        }
        await(() -> fragment(LiveLessonFragment.class) == null);
        awaitSessionAnswer();
        // The failed connection closes the lesson and shows the generic network error over the
        // main fragment.
        assertEquals(activity.getString(R.string.network_error_generic), message());
        assertTrue(activity.isTopFragment(MainFragment.class));
    }

    /** Waits until the app has had the answer to its session request and acted on it. */
    private void awaitSessionAnswer() throws Exception {
        // The wait is for a log line recording an HTTP 200 answer to this lesson's session
        // request.
        await(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.matches("<--- HTTP 200 .*/api/lessoninit/101 .*")));
        // Ten rounds of idle plus a 10 ms sleep give work posted from other threads after the
        // answer time to reach the main looper and run.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private void join(String name) throws Exception {
        // Both the live list and the named row must exist before the row's join button is clicked.
        await(() -> fragment(LiveLessonsFragment.class) != null && row(LiveLessonsFragment.class, name) != null);
        row(LiveLessonsFragment.class, name).findViewById(R.id.list_item_join_button).performClick();
        idle();
        // Joining ends either in a dialog, when the join is refused, or in the live screen being
        // resumed; either one ends the wait.
        await(() -> ShadowDialog.getLatestDialog() != null
                || fragment(LiveLessonFragment.class) != null && fragment(LiveLessonFragment.class).isResumed());
    }

    /** The signals sent of that type, as the stand-in session logs them. */
    private static List<String> signals(String type) {
        // Only log items with the "Session" tag whose message contains the type between ": "
        // separators are kept, in log order.
        List<String> signals = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Session")) {
            if (item.msg.contains(": " + type + ": ")) {
                signals.add(item.msg);
            }
        }
        return signals;
    }
}
