/*
 * Plays a lesson recording full screen, either from the downloaded file or streamed from the
 * lesson's archive URL, and can hand playback to a Chromecast device and take it back. Lifecycle
 * callbacks carry the playback position and start timestamp across pause and recreation. EventBus
 * events from the cast service switch between local playback and the cast layout, which has its
 * own seek bar. Two java.util.Timer instances run off the main thread and post their work through
 * the handler: one sends a single ten-minute tracking event, the other refreshes the cast seek bar
 * every second. Both exit paths, close and onBackPressed, report the session through
 * LessonCloseHelper first.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.mediarouter.app.MediaRouteButton;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.events.ChromeCastOnConnected;
import com.lorbelix.lorbelix_android.events.ChromeCastOnDisconnected;
import com.lorbelix.lorbelix_android.events.ChromeCastOnStartApplication;
import com.lorbelix.lorbelix_android.events.ChromeCastOnVideoEnded;
import com.lorbelix.lorbelix_android.events.ChromeCastOnVideoLoaded;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.ChromeCastService;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.utils.LessonCloseHelper;
import com.lorbelix.lorbelix_android.views.android.MediaController;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingFragment extends BaseFragment implements MediaController.ControllerEventListener {
    private static final String TAG = "RecordingFragment";
    /**
     * 600,000 ms (10 × 1000 × 60), the delay before the one-shot ten-minute tracking event.
     */
    private static final long STATISTICS_TEN_MINUTES_DELAY = 10 * 1000 * 60;

    private MediaController controls;
    private VideoView videoView;
    private ProgressBar loadingIndicator;
    private MediaRouteButton mediaRouteButton;
    private ChromeCastService chromeCastService;

    private RelativeLayout castLayout;
    private TextView castIndicator;
    private TextView castStatus;
    private TextView startTime;
    private TextView endTime;
    private ImageView castPlayButton;
    private SeekBar castPlaybackPosition;

    private Lesson lesson;
    /**
     * Playback position in ms: captured in onPause, saved and restored through the bundle, then
     * used by onPrepared and onResume to continue where playback stopped.
     */
    private int position;
    /**
     * Wall-clock start time in ms. 0 means not started yet, so onResume records the start once,
     * and the saved value stops a recreated fragment from tracking it again.
     */
    private long startTimestamp;

    /**
     * Whether local playback was running at the last onPause. It starts true and is not saved, so
     * a recreated fragment resumes playback whenever a position was restored.
     */
    private boolean isVideoPlaying = true;

    /**
     * Created in onCreate on the main thread, so timer tasks post their UI work to the main looper
     * through it.
     */
    private Handler handler;
    /**
     * Refreshes the cast seek bar. It is replaced rather than reused because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer seekbarTimer;
    private Timer statisticsTenMinutesTimer;
    private SendTenMinutesStatistics tenMinuteStatistic;
    private boolean isSampleLesson = false;

    private static final String BUNDLE_KEY_POSITION = "position";
    private static final String BUNDLE_KEY_LESSON = "lesson";
    private static final String BUNDLE_KEY_START_TIMESTAMP = "startTimestamp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (controls == null) {
            controls = new MediaController(getActivity());
        }

        if (savedInstanceState != null) {
            startTimestamp = savedInstanceState.getLong(BUNDLE_KEY_START_TIMESTAMP, startTimestamp);
        }

        // Registered here and unregistered in onDestroy; the onEvent methods below receive cast
        // events for the whole life of the fragment.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
        chromeCastService = getServices().getChromeCastService();
        chromeCastService.initMediaRouter();

        handler = new Handler();

        try {
            // Starts the 600,000 ms countdown once per fragment instance; SendTenMinutesStatistics
            // cancels this timer after it fires.
            statisticsTenMinutesTimer = new Timer();
            tenMinuteStatistic = new SendTenMinutesStatistics();
            statisticsTenMinutesTimer.schedule(tenMinuteStatistic, STATISTICS_TEN_MINUTES_DELAY);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        getServices().getSystemService().fullScreenModeEnabled(true);
    }

    /**
     * Called by onDestroy, so the event is not sent after leaving, and by the task itself after
     * firing. cancel stops the timer thread and purge drops queued tasks.
     */
    private void stopTenMinutesTimer() {
        if (statisticsTenMinutesTimer != null) {
            statisticsTenMinutesTimer.cancel();
            statisticsTenMinutesTimer.purge();
        }
    }

    @Override
    protected void configureView(View view, final Bundle savedInstanceState) {
        videoView = (VideoView) view.findViewById(R.id.recording_video_view);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.recording_loading_indicator);
        // Stays visible until onPrepared hides it.
        loadingIndicator.setVisibility(View.VISIBLE);

        if (savedInstanceState != null) {

            // A lesson set through setLesson takes precedence; the saved JSON copy is only used
            // when the fragment was recreated without one.
            if (lesson == null) {
                lesson = Utils.fromJson(savedInstanceState.getString(BUNDLE_KEY_LESSON), Lesson.class);
            }

            position = savedInstanceState.getInt(BUNDLE_KEY_POSITION, position);
        }

        try {
            videoView.setMediaController(controls);
            // A downloaded lesson plays from its local file; otherwise the recording is streamed
            // from its archive URL.
            if (getServices().getLessonService().isDownloaded(lesson)) {
                videoView.setVideoURI(Uri.fromFile(getServices().getLessonService().getDownloadedFile(lesson)));
            } else {
                videoView.setVideoURI(Uri.parse(getServices().getLessonService().getLessonArchiveUrl(lesson)));
            }
            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Preparation is asynchronous and may finish after the fragment has left the
                    // resumed state; its UI work is then skipped.
                    if (!isResumed()) {
                        return;
                    }

                    loadingIndicator.setVisibility(View.GONE);
                    videoView.seekTo(position); // restore the saved playback position
                    // Only a fresh start plays here; onResume starts a restored non-zero position.
                    // For example, 42,000 ms saved on rotation leads to a seek to 42,000, and
                    // onResume then starts playback if it was running.
                    if (position == 0) {
                        videoView.start();
                    }
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Ends the session and leaves the screen when the local video finishes.
                    if (!isResumed()) {
                        return;
                    }

                    close();
                }
            });
        } catch (Exception exception) {
            // Any failure while setting up the source shows a generic network error and leaves the
            // screen.
            getServices().getMessageService().showErrorMessage(R.string.network_error_generic);
            getServices().getFragmentService().popFragment();
        }

        mediaRouteButton = (MediaRouteButton) view.findViewById(R.id.recording_chrome_cast_button);
        mediaRouteButton.setRouteSelector(chromeCastService.getRouteSelector());

        View messageButton = view.findViewById(R.id.recording_chromecast_message_button);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the route chooser only when a matching cast route is available, and the
                // button then hides itself; otherwise the controller is hidden and a not-found
                // error is shown.
                if (chromeCastService.getMediaRouter().isRouteAvailable(chromeCastService.getRouteSelector(), 1)) {
                    v.setVisibility(View.GONE);
                    mediaRouteButton.performClick();
                }
                else {
                    controls.hide();
                    getServices().getMessageService().showErrorMessage(R.string.chromecast_not_found);
                }
            }
        });

        castLayout = (RelativeLayout) view.findViewById(R.id.chromecast_layout);
        castPlayButton = (ImageView) view.findViewById(R.id.chromecast_play);
        castPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap starts casting from the local position; later taps toggle remote
                // play and pause.
                if (!chromeCastService.isVideoLoaded()) {
                    startVideo();
                } else {
                    controlRemoteVideo();
                }
            }
        });

        ImageView castStopButton = (ImageView) view.findViewById(R.id.chromecast_stop);
        castStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRemoteVideo();
            }
        });

        castPlaybackPosition = (SeekBar) view.findViewById(R.id.chromecast_playback_position);
        castPlaybackPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both user drags and timer updates, keeping the elapsed-time label in
                // step with the thumb.
                startTime.setText(Utils.millisToDurationString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops timer updates while dragging, since the timer calls setProgress and would
                // move the thumb under the finger.
                stopTrickPlayTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag passed to seekVideo is the opposite of the current playing state. The
                // timer is restarted afterwards, and a failing seek is only logged.
                try {
                    if (chromeCastService.isPlaying()) {
                        chromeCastService.seekVideo(seekBar.getProgress(), false);
                    } else {
                        chromeCastService.seekVideo(seekBar.getProgress(), true);
                    }
                    restartTrickPlayTimer();
                } catch (Exception e) {
                    getServices().getSystemService().log("Failed to complete seek", e);
                }
            }
        });

        castIndicator = (TextView) view.findViewById(R.id.chromecast_indicator);
        castStatus = (TextView) view.findViewById(R.id.chromecast_status);

        startTime = (TextView) view.findViewById(R.id.chromecast_start_time);
        endTime = (TextView) view.findViewById(R.id.chromecast_end_time);

        setMediaControllerPadding();

        // Routes the controller's back-button and hide callbacks to this fragment.
        controls.setControllerEventListener(this);
    }

    /**
     * Sets bottom padding on the controller only on devices with on-screen navigation: 90 on
     * tablets, 110 on phones in portrait and 0 on phones in landscape. Without on-screen
     * navigation the padding is left as is, and the method returns early when the fragment is not
     * attached.
     */
    private void setMediaControllerPadding() {
        if (!isAdded()) return;

        if (getServices().getSystemService().hasOnScreenNavigation()) {
            if (getServices().getSystemService().isTablet()) {
                controls.setPadding(0, 0, 0, 90);
            } else if (!getServices().getSystemService().isLandscape()) {
                controls.setPadding(0, 0, 0, 110);
            } else {
                controls.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onHideControllerEvent() {
        if (!isResumed()) {
            return;
        }

        if (getServices() != null && getServices().getSystemService().hasOnScreenNavigation()) {
            getServices().getSystemService().fullScreenModeEnabled(true);
        }
    }

    @Override
    public void onBackButtonClicked() {
        close();
    }

    /**
     * Hands playback to the cast device at the current local position, pauses the local video and
     * hides its controller. The cast seek bar takes its range from the local duration, for example
     * 42,000 of 3,600,000 ms, and the timer then keeps it updated.
     */
    private void startVideo() {
        int progress = videoView.getCurrentPosition();
        chromeCastService.startVideo(lesson, progress);
        videoView.pause();
        controls.setVisibility(View.INVISIBLE);
        castPlaybackPosition.setMax(videoView.getDuration());
        castPlaybackPosition.setProgress(progress);
        endTime.setText(Utils.millisToDurationString(videoView.getDuration()));
        restartTrickPlayTimer();
    }

    private void controlRemoteVideo() {
        // Does nothing unless connected with a video loaded. The button image shows the action the
        // next tap will take.
        if (chromeCastService.isConnected() && chromeCastService.isVideoLoaded()) {
            if (chromeCastService.isPlaying()) {
                chromeCastService.pauseVideo();
                castPlayButton.setImageResource(R.drawable.ic_chromecast_play_48dp);
            }   else {
                chromeCastService.playVideo();
                castPlayButton.setImageResource(R.drawable.ic_chromecast_pause_48dp);
                // The timer is only restarted on play; while paused, the last started timer keeps
                // polling the remote position.
                restartTrickPlayTimer();
            }
        }
    }

    @Override
    public void onPause() {
        position = videoView.getCurrentPosition();
        isVideoPlaying = videoView.isPlaying();
        videoView.pause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        chromeCastService.removeRouterCallback();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (startTimestamp == 0) {
            startTimestamp = System.currentTimeMillis();
            getServices().getTrackingService().trackRecordingStarted(lesson.getId());
        }

        // Restarts local playback only when it was running at the last pause, a position is known
        // and no cast device is connected; position 0 is started by onPrepared instead.
        if ((position != 0) && ( !chromeCastService.isConnected() ) && isVideoPlaying) {
            videoView.start(); // resume playback that was running before the pause
        }

        chromeCastService.addRouterCallback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation decides the padding rule, so the padding is recomputed and the controller is
        // shown again after the change.
        setMediaControllerPadding();
        controls.show();
    }

    @Override
    public void onDestroy() {
        stopTenMinutesTimer();
        stopTrickPlayTimer();
        stopRemoteVideo();
        dismissErrorMessage();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void dismissErrorMessage() {
        if (getServices().getMessageService().isErrorMessageShown()) {
            getServices().getMessageService().dismissErrorMessage();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recording;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lesson != null) {
            outState.putString(BUNDLE_KEY_LESSON, Utils.toJson(lesson));
        }

        if (videoView != null) {
            // While resumed the position is read from the view. Once paused, the view may have
            // released its player and report 0, so the position captured in onPause is saved.
            outState.putInt(BUNDLE_KEY_POSITION, isResumed() ? videoView.getCurrentPosition() : position);
        }

        outState.putLong(BUNDLE_KEY_START_TIMESTAMP, startTimestamp);
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }

    @Override
    protected boolean shouldShowPermanentMessage() {
        return false;
    }

    @Override
    protected boolean allowLandscape() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        onClose();
        getServices().getSystemService().fullScreenModeEnabled(false);
        return super.onBackPressed();
    }

    public void setLesson(Lesson lesson) {
        this.lesson = lesson;
    }

    /**
     * Shared exit for local completion, the controller's back button and the cast-ended event. It
     * reports the session, then pops this fragment when the fragment service is reachable;
     * otherwise it only logs.
     */
    private void close() {
        onClose();

        Log.d(TAG, "close");

        if (getServices() != null && getServices().getFragmentService() != null) {
            Log.d(TAG, "close pop fragment");
            getServices().getFragmentService().popFragment();
        } else {
            Log.d(TAG, "close failed");
        }
    }

    private void onClose() {
        // Skipped when detached, because the helper is given the activity.
        if (getActivity() != null) {
            LessonCloseHelper.onClose(getActivity(), getServices(), lesson, startTimestamp, isSampleLesson);
        }
    }

    private void stopTrickPlayTimer() {
        // Cancelling ends the timer's thread; the reference is kept until restartTrickPlayTimer
        // replaces it.
        if (seekbarTimer != null) {
            seekbarTimer.cancel();
        }
    }

    private void restartTrickPlayTimer() {
        stopTrickPlayTimer();
        seekbarTimer = new Timer();
        seekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000); // update seek bar after 100 millis, and then every second
    }

    public void setSampleLesson(boolean sampleLesson) {
        isSampleLesson = sampleLesson;
    }

    /**
     * Takes the progress from the cast service and the duration from the local video, because
     * UpdateSeekbarTask calls it that way.
     */
    public void updateSeekbar(final int progress, final int duration) {
        castPlaybackPosition.setProgress(progress);
        castPlaybackPosition.setMax(duration);
        startTime.setText(Utils.millisToDurationString(progress));
    }

    public void onEvent(ChromeCastOnConnected event) {
        startVideo();
    }

    public void onEvent(ChromeCastOnDisconnected event) {
        stopRemoteVideo();
    }

    /**
     * Does nothing when no cast device is connected. Otherwise it pauses the remote video, hides
     * the cast layout, restores the local controller and tears the cast session down. It is called
     * on disconnect events, by the stop button and from onDestroy.
     */
    private void stopRemoteVideo() {
        // Continue local playback from the remote position
        if (chromeCastService.isConnected()) {
            videoView.seekTo(chromeCastService.getVideoPosition());
            chromeCastService.pauseVideo();
            videoView.start();
            castLayout.setVisibility(View.GONE);
            controls.setVisibility(View.VISIBLE);
            stopTrickPlayTimer();
            chromeCastService.teardown();
        }
    }

    public void onEvent(ChromeCastOnVideoLoaded event) {
        onVideoLoaded();
    }

    private void onVideoLoaded() {
        // The status shows the localized "connected to" prefix plus the device name. The loading
        // and cast indicators, shown since the cast application started, are hidden again.
        String status = getString(R.string.chromecast_connected_to) + " " + chromeCastService.getDeviceName();
        castStatus.setText(status);
        castLayout.setVisibility(View.VISIBLE);
        showCastIndicators(View.GONE);
    }

    private void showCastIndicators(int visibility) {
        loadingIndicator.setVisibility(visibility);
        castIndicator.setVisibility(visibility);
    }

    public void onEvent(ChromeCastOnStartApplication event) {
        // The cast application is starting, so the loading and cast indicators stay visible until
        // the video-loaded event hides them.
        showCastIndicators(View.VISIBLE);
    }

    public void onEvent(ChromeCastOnVideoEnded event) {
        // Ends the cast session, then leaves the screen as a local completion would.
        chromeCastService.teardown();
        close();
    }

    private class SendTenMinutesStatistics extends TimerTask {
        /**
         * One-shot task that runs on the timer thread, so the tracking call and the timer cancel
         * are posted to the main thread; tracking is skipped when services are no longer
         * available.
         */
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Services services = getServices();
                    if (services != null) {
                        services.getTrackingService().trackRecording10(lesson.getId());
                    }
                    stopTenMinutesTimer();
                }
            });
        }
    }

    private class UpdateSeekbarTask extends TimerTask {
        /**
         * Runs every second on the timer thread and posts the update to the main thread. The
         * update is skipped while the local duration is not yet known (0 or less), and a failing
         * position read is only logged.
         */
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int duration = videoView.getDuration();
                    if (duration > 0) {
                        try {
                            int progress = chromeCastService.getVideoPosition();
                            updateSeekbar(progress, duration);
                        } catch (Exception e) {
                            Log.e("ChromeCast", "Failed to get current media position", e);
                        }
                    }
                }
            });
        }
    }
}
