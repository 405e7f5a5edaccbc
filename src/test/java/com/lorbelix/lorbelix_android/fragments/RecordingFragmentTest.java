/*
 * Drives the recording player end to end under Robolectric. Each test logs in, opens the lesson
 * page from the drawer's recordings list and joins, and play() then fires the video's prepared
 * callback itself. The first tests check three things: streaming from the local backend, keeping
 * the position across activity recreation, and the watched report after the back key. Another test
 * checks the offline refusal. The cast tests register the Tv route provider with MediaRouter
 * before the app starts, pick that route in the chooser dialog, and read the TV's volume through a
 * second Cast client. Shared state such as activity, controller and the await and idle helpers is
 * inherited from PlaybackApp.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.ChromeCastService;
import com.lorbelix.lorbelix_android.views.android.MediaController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** J19 and J20: a free recording opened from the recordings list, played here and cast to a TV. */
public class RecordingFragmentTest extends PlaybackApp {
    /**
     * Name of the fake route. The route descriptor and the cast device extras both carry it, and
     * pickRoute and the status check match on it.
     */
    private static final String TV = "Living Room TV";

    /**
     * After a seek to 42 s, a pause and resume, and an activity recreation, the new player must
     * load the same URL and come back at 42 000 ms. The back key, sent to the player's
     * MediaController, then closes the fragment, and lesson 202 appears in the watched history.
     */
    @Test
    public void aRecordingStreamsFromTheBackendKeepsItsPlaceAndTheControllersBackEndsIt() throws Exception {
        startLoggedIn();
        openLessonPage("Fünf Minuten Ruhe");
        VideoView video = play();
        // Wall-clock start, taken just after the player prepares. The later wait for 10 500 ms
        // clears the 10 s threshold by half a second.
        final long opened = System.currentTimeMillis();
        assertEquals("http://127.0.0.1:8080/media/lesson202.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, view(R.id.recording_loading_indicator).getVisibility());
        // assertNotEquals lets any requested orientation pass except portrait.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        video.seekTo(42_000);

        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        controller.recreate();
        activity = controller.get();
        awaitResumed(RecordingFragment.class);
        video = view(R.id.recording_video_view);
        // Recreation builds a new VideoView, so its prepared callback must be fired again before
        // the restored position can be read.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals("http://127.0.0.1:8080/media/lesson202.mp4", shadowOf(video).getVideoURIString());
        assertEquals(42_000, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // The end of a recording is reported when it was watched at least 10 s
        await(() -> System.currentTimeMillis() - opened > 10_500);
        // The controller is read from VideoView's private field, and the back key is sent to it as
        // a full down and up pair.
        MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> fragment(RecordingFragment.class) == null);
        // The report can land after the fragment is gone, so the history is polled until non-empty
        // rather than checked once.
        await(() -> !history().getWatched().isEmpty());
        assertEquals(202, history().getWatched().get(0).getId());
    }

    /**
     * The lesson page is already loaded. Going offline before tapping join must raise the
     * offline-recording dialog and leave no RecordingFragment.
     */
    @Test
    public void offlineARecordingNotDownloadedIsNotPlayed() throws Exception {
        startLoggedIn();
        openLessonPage("Fünf Minuten Ruhe");
        online(false);
        click(R.id.lesson_description_join_button);
        await(() -> shows(ShadowDialog.getLatestDialog(), activity.getString(R.string.dialog_offline_recording_attend_content)));
        assertNull(fragment(RecordingFragment.class));
    }

    /**
     * Hands playback to the TV and back. Connecting pauses the local video and the TV plays from
     * at least the local 300 ms. Pausing and then dragging the bar to 600 resumes the TV from
     * there. Each volume key moves the TV by 0.05. Stop hides the cast layout and resumes locally
     * at 600 or later. A second cast plays out the 1000 ms clip and its end closes the fragment.
     */
    @Test
    public void aRecordingCastToATvPlaysThereUnderTheScreensControlsAndItsEndClosesTheScreen() throws Exception {
        // Registered before the app starts, so the chooser opened later lists the TV route.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addProvider(new Tv(RuntimeEnvironment.getApplication()));
        startLoggedIn();
        openLessonPage("Fünf Minuten Ruhe");
        VideoView video = play();
        // The backend's recordings are a one-second clip
        shadowOf(video).setDuration(1000);
        // 300 ms into the 1000 ms clip, a nonzero local position the TV's position can be checked
        // against.
        video.seekTo(300);

        // The TV loads the recording at the local position and plays it
        click(R.id.recording_chromecast_message_button);
        pickRoute(TV);
        final TextView status = view(R.id.chromecast_status);
        // isShown also needs the cast layout to be visible, so this waits for both the layout and
        // the connected text.
        await(() -> status.isShown() && status.getText().toString().equals("Connected to " + TV));
        ChromeCastService cast = activity.getChromeCastService();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertTrue(cast.isPlaying());
        // The TV keeps playing after it loads, so only a lower bound on its position holds.
        assertTrue(cast.getVideoPosition() >= 300);

        // The screen's controls: pause, then drag the bar, which plays from there
        click(R.id.chromecast_play);
        assertFalse(cast.isPlaying());
        SeekBar bar = view(R.id.chromecast_playback_position);
        // The drag is replayed through the bar's own listener: start tracking, set progress to 600
        // of the 1000 ms clip, stop tracking. After the stop the TV is expected to play from 600
        // or later.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(600);
        drag.onStopTrackingTouch(bar);
        idle();
        assertTrue(cast.isPlaying());
        assertTrue(cast.getVideoPosition() >= 600);
        click(R.id.chromecast_play);
        assertFalse(cast.isPlaying());

        // The volume keys step the TV's volume
        double volume = volume();
        // volume() opens a fresh sender on each call, so each reading is what the TV itself
        // reports. One step up and one step down must return to the start within 1e-9.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // One key press is one 0.05 step on Cast's 0.0 to 1.0 volume scale.
        assertEquals(volume + 0.05, volume(), 1e-9);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume, volume(), 1e-9);

        // Stopping the cast plays on here from where the TV was
        click(R.id.chromecast_stop);
        assertEquals(View.GONE, view(R.id.chromecast_layout).getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The TV was at 600 or later when stopped, so local playback must resume at least there.
        assertTrue(video.getCurrentPosition() >= 600);

        // Cast again: the rest of the clip plays on the TV, and its end closes the screen
        click(R.id.recording_chrome_cast_button);
        // This time the cast starts from the player's own cast button instead of the message
        // button.
        pickRoute(TV);
        await(() -> status.isShown());
        await(() -> fragment(RecordingFragment.class) == null);
    }

    /**
     * No Tv provider is registered here, so the message button must put the chromecast_not_found
     * text somewhere in the window.
     */
    @Test
    public void withNoCastDeviceAroundItSaysNoneWasFound() throws Exception {
        startLoggedIn();
        openLessonPage("Fünf Minuten Ruhe");
        play();
        click(R.id.recording_chromecast_message_button);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.chromecast_not_found)));
    }

    /** Opens the recording's page from the drawer's recordings list. */
    private void openLessonPage(String name) throws Exception {
        // The drawer opens by itself on the first start
        await(() -> shows(activity.getWindow().getDecorView(), activity.getString(R.string.main_recordings_title)));
        // The recordings page is opened by tapping the drawer entry's text.
        clickText(activity.getString(R.string.main_recordings_title));
        // The list fills asynchronously, so the test waits until the named row exists before
        // clicking it.
        await(() -> fragment(RecordingsFragment.class) != null && row(RecordingsFragment.class, name) != null);
        row(RecordingsFragment.class, name).performClick();
        // The page counts as ready once the join button is shown, because play() and the offline
        // test tap it next.
        await(() -> fragment(LessonDescriptionFragment.class) != null && view(R.id.lesson_description_join_button).isShown());
    }

    /** Joins the recording; its player prepares the video. */
    private VideoView play() throws Exception {
        click(R.id.lesson_description_join_button);
        awaitResumed(RecordingFragment.class);
        VideoView video = view(R.id.recording_video_view);
        // A null MediaPlayer is passed, so this works only while the fragment's prepared handling
        // does not use its argument.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return video;
    }

    /** Picks the route in the cast button's device chooser. */
    private void pickRoute(String name) throws Exception {
        // The chooser is taken as the latest dialog, so this must follow directly on the click
        // that opened it.
        final ListView routes = ShadowDialog.getLatestDialog().findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        // Chooser rows are laid out asynchronously, so the test waits for at least one child view.
        await(() -> routes.getChildCount() > 0);
        // Every matching route is clicked, with no break. getChildAt(i) assumes all items are on
        // screen, so that child index and adapter position agree.
        for (int i = 0; i < routes.getCount(); i++) {
            if (((MediaRouter.RouteInfo) routes.getItemAtPosition(i)).getName().equals(name)) {
                routes.performItemClick(routes.getChildAt(i), i, routes.getItemIdAtPosition(i));
            }
        }
        idle();
    }

    /**
     * Sends a full down and up pair to the activity, then lets the main looper run whatever the
     * keys posted.
     */
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** The TV's volume, as another sender connected to it reads it. */
    private double volume() {
        // A second GoogleApiClient, built from the same device extras, acts as another sender.
        // connect() followed by idle() must finish the connection before getVolume reads from the
        // client.
        GoogleApiClient sender = new GoogleApiClient.Builder(activity)
                .addApi(Cast.API, Cast.CastOptions.builder(CastDevice.getFromBundle(Tv.extras()), new Cast.Listener() {
                }).build())
                .build();
        sender.connect();
        idle();
        return Cast.CastApi.getVolume(sender);
    }

    /** A TV on the network that offers the app's cast receiver, as the Cast route provider shows it. */
    private static class Tv extends MediaRouteProvider {
        /**
         * Publishes one remote-playback route whose control filter carries the Cast category for
         * the app's receiver id, so a selector built for that id matches it.
         */
        Tv(Context context) {
            super(context);
            IntentFilter cast = new IntentFilter();
            cast.addCategory(CastMediaControlIntent.categoryForCast(context.getString(R.string.config_cast_app_id)));
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder("tv", TV)
                            .addControlFilter(cast)
                            .setExtras(extras())
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .build())
                    .build());
        }

        /**
         * The route and volume() both build their device from this bundle, so the sender in
         * volume() addresses the same TV the route stands for.
         */
        static Bundle extras() {
            Bundle extras = new Bundle();
            extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE", TV);
            return extras;
        }

        /**
         * The controller overrides nothing; the test drives the TV through the Cast session
         * instead.
         */
        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
            };
        }
    }
}
