/*
 * Runs the screen for one live video lesson. It owns a LiveLessonOpentokSession and acts as its
 * listener: the session calls back to place teacher and student video views into two containers
 * and to report teacher and video state, while the fragment drives the overlay, chat, camera and
 * time UI around them. Connectivity events from EventBus rebuild the session after a 3 s delay, or
 * at the next onResume if the fragment is not resumed when the change arrives. While resumed, a
 * Handler refreshes the elapsed time every second, and a Timer fires one tracking event ten
 * minutes after onCreate. setLesson and setProfile must be called before onCreate unless saved
 * state supplies both; otherwise onCreate throws.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.events.ConnectivityEvent;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.opentok.LiveLessonOpentokSession;
import com.lorbelix.lorbelix_android.utils.LessonCloseHelper;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * As the session's Listener, every attach, detach, connect and error callback below is invoked by
 * the session object held in opentokSession, which is replaced whenever the session is restarted.
 */
public class LiveLessonFragment extends BaseFragment implements LiveLessonOpentokSession.Listener {
    public static final String TAG = "LiveLessonFragment";
    private static final String BUNDLE_LESSON_KEY = "lesson";
    private static final String BUNDLE_PROFILE_KEY = "profile";
    private static final String BUNDLE_START_TIMESTAMP_KEY = "startTimestamp";
    /**
     * All durations here are in milliseconds; 250 ms is shared by every overlay, bar and button
     * fade or slide.
     */
    private static final long OVERLAY_ANIMATION_DURATION = 250;
    /**
     * Delay between asking for the status bar and animating the overlay back in, giving the bar
     * time to appear first.
     */
    private static final long STATUS_BAR_CLOSE_ANIMATION_DURATION = 200;
    private static final long TIMER_INTERVAL = 1000;
    private static final long CHAT_MESSAGE_FLASH_DURATION = 1000;
    /**
     * 10 * 60 * 1000 = 600000 ms, the one-shot delay for the ten-minute tracking event.
     */
    private static final long STATISTICS_TEN_MINUTES_DELAY = 10 * 60 * 1000;
    private LiveLessonOpentokSession opentokSession;
    private Lesson lesson;
    private Profile profile;
    private FrameLayout teacherView;
    private FrameLayout studentView;
    private View loadingContainer;
    private TextView loadingText;
    private TextView loadingTime;
    private TextView elapsedTime;
    private View progressBar;
    private View progressBarContainer;
    private View cameraButtonContainer;
    private TextView microphoneOffText;
    private TextView chatMessageFlash;
    private View studentViewContainer;
    private ImageButton toggleOverlayButton;
    private View bottomBar;
    private EditText chatInput;
    private Button showBottomBarButton;
    private View topBar;
    private View overlay;
    private TextView cameraOnText;
    private TextView cameraOffText;
    /**
     * Set when the teacher connects, saved and restored with instance state, and handed to
     * LessonCloseHelper on close; stays 0 if the teacher never connected and nothing was restored.
     */
    private long startTimestamp;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * every runnable posted below runs there and may touch views.
     */
    private final Handler handler = new Handler();
    private final Runnable timerCallback = new Runnable() {
        @Override
        public void run() {
            updateTimeUi();
            // Clearing pending copies first keeps a single one-second chain even when onResume
            // calls run() directly while a tick is still queued.
            handler.removeCallbacks(this);
            handler.postDelayed(this, TIMER_INTERVAL);
        }
    };
    /**
     * Last known connectivity, seeded in onCreate and compared against each ConnectivityEvent to
     * detect offline-to-online and network-type changes.
     */
    private boolean connectivityIsOnline;
    private boolean connectivityIsMobile;
    /**
     * Set when a restart was wanted while not resumed; onResume checks it and rebuilds the session
     * instead of plainly resuming.
     */
    private boolean isReconnectionNeeded;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending restart and several quick
     * events collapse into a single rebuild.
     */
    private final Runnable opentokSessionRestarter = new Runnable() {
        @Override
        public void run() {
            restartOpentokSession();
        }
    };
    /**
     * Runs its task on the Timer's own background thread, so the task must post back to the
     * handler before touching services.
     */
    private Timer statisticsTenMinutesTimer;
    private TextView trialStudentMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isReconnectionNeeded = false;
        if (savedInstanceState != null) {
            lesson = Utils.fromJson(savedInstanceState.getString(BUNDLE_LESSON_KEY), Lesson.class);
            profile = Utils.fromJson(savedInstanceState.getString(BUNDLE_PROFILE_KEY), Profile.class);
            // The default is the field's current value, which is 0 on a freshly created instance.
            startTimestamp = savedInstanceState.getLong(BUNDLE_START_TIMESTAMP_KEY, startTimestamp);
        }
        if (lesson == null) {
            throw new RuntimeException("lesson needed");
        }
        if (profile == null) {
            throw new RuntimeException("profile needed");
        }
        // Baseline state, so the first ConnectivityEvent is compared against the state at creation
        // rather than against false.
        connectivityIsOnline = getServices().getConnectivityService().isOnline();
        connectivityIsMobile = getServices().getConnectivityService().isMobile();
        // The session exists before any view; its views are wired later by configureView, so the
        // fragment's own configureView must run before session callbacks can place views.
        opentokSession = createOpenTokSession();

        // Registration makes EventBus deliver ConnectivityEvent to the public onEvent method;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);

        try {
            statisticsTenMinutesTimer = new Timer();
            statisticsTenMinutesTimer.schedule(new SendTenMinutesStatistics(), STATISTICS_TEN_MINUTES_DELAY);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        getServices().getSystemService().colorStatusBar(true);
    }


    /**
     * cancel drops the scheduled task and ends the Timer thread, and purge clears cancelled tasks;
     * it is called both from onDestroy and after the task has fired, and cancelling an already
     * cancelled Timer has no further effect.
     */
    private void stopTenMinutesTimer() {
        if (statisticsTenMinutesTimer != null) {
            statisticsTenMinutesTimer.cancel();
            statisticsTenMinutesTimer.purge();
        }
    }

    @Override
    protected void configureView(final View v, final Bundle savedInstanceState) {
        teacherView = v.findViewById(R.id.live_class_teacher_container);
        loadingContainer = v.findViewById(R.id.live_class_loading_container);
        loadingTime = v.findViewById(R.id.live_class_loading_time);
        loadingText = v.findViewById(R.id.live_class_loading_text);
        elapsedTime = v.findViewById(R.id.live_class_elapsed_time);
        progressBar = v.findViewById(R.id.live_class_progress_bar);
        progressBarContainer = v.findViewById(R.id.live_class_progress_bar_container);
        cameraButtonContainer = v.findViewById(R.id.live_class_camera_button_container);
        microphoneOffText = v.findViewById(R.id.live_class_microphone_off);
        topBar = v.findViewById(R.id.live_class_top_bar);
        bottomBar = v.findViewById(R.id.live_class_bottom_bar);

        // hide overlay after some time, create reference for later removal
        Runnable overlayHider = new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    hideOverlay();
                }
            }
        };

        // listen to clicks on our layer
        overlay = v.findViewById(R.id.live_class_overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                if (isResumed()) {
                    // An alpha of exactly 0 means fully hidden, which is where hideOverlay ends. A
                    // partly faded overlay counts as shown, so a tap during a fade-out hides it
                    // again.
                    if (overlay.getAlpha() == 0) {
                        showOverlay();
                    } else {
                        hideOverlay();
                    }
                }
            }
        });

        toggleOverlayButton = v.findViewById(R.id.live_class_toggle_overlay_button);
        toggleOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                if (isResumed()) {
                    if (overlay.getAlpha() == 0) {
                        showOverlay();
                    } else {
                        hideOverlay();
                    }
                }
            }
        });
        chatMessageFlash = v.findViewById(R.id.live_class_chat_message_flash);
        chatInput = v.findViewById(R.id.live_class_chat_input);
        // The listener removes itself, so only the first focus change on the chat box cancels the
        // auto-hide.
        chatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handler.removeCallbacks(overlayHider);
                // remove the listener
                chatInput.setOnFocusChangeListener(null);
            }
        });
        chatInput.setImeActionLabel(getString(R.string.live_class_send), KeyEvent.KEYCODE_ENTER);
        // The hardware Enter key sends the message and consumes the key, so no newline is
        // inserted.
        chatInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendChatMessage();
                    return true;
                }
                return false;
            }
        });
        chatInput.setImeActionLabel(getString(R.string.live_class_send), EditorInfo.IME_ACTION_DONE);
        // The soft keyboard's Done action also sends; both paths go through sendChatMessage, which
        // clears the input.
        chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendChatMessage();
                    return true;
                }
                return false;
            }
        });
        showBottomBarButton = v.findViewById(R.id.live_class_show_bottom_bar_button);
        showBottomBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                showBottomBar();
                hideShowBottomBarButton();
            }
        });
        Button closeButton = v.findViewById(R.id.live_class_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                close();
            }
        });
        Button chatSendButton = v.findViewById(R.id.live_class_chat_send_button);
        chatSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                sendChatMessage();
            }
        });
        ImageButton enableCameraButton = v.findViewById(R.id.live_class_enable_camera_button);
        // Turning the camera on goes through the camera permission request; the trial message is
        // shown or hidden straight away, without waiting for the permission result.
        enableCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                setPublishStudentVideo(true);
                showTrialMessage();
            }
        });
        cameraOnText = v.findViewById(R.id.live_class_camera_on);
        cameraOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                setPublishStudentVideo(true);
                showTrialMessage();
            }
        });
        // Turning the camera off also passes through the permission request, and nothing changes
        // unless the permission is granted.
        cameraOffText = v.findViewById(R.id.live_class_camera_off);
        cameraOffText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                setPublishStudentVideo(false);
            }
        });
        studentViewContainer = v.findViewById(R.id.live_class_student_container_container);
        studentView = v.findViewById(R.id.live_class_student_container);
        // Tapping the student's own preview is another way to turn the camera off.
        studentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(overlayHider);
                setPublishStudentVideo(false);
            }
        });

        ((TextView)v.findViewById(R.id.live_class_name)).setText(lesson.getName());
        ((TextView)v.findViewById(R.id.live_class_teacher)).setText(lesson.getInstructorName());
        ((TextView)v.findViewById(R.id.live_class_total_time)).setText("~" + lesson.getDurationMinutes() + ":00");
        // The trial notice disappears on a tap and reappears only through showTrialMessage.
        trialStudentMessage = v.findViewById(R.id.live_class_student_trial);
        trialStudentMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });

        // Auto-hides the overlay 3000 ms after the view is configured unless some interaction
        // removed the hider first.
        handler.postDelayed(overlayHider, 3000);

        // Runs only after teacherView and studentView are bound, because the session's callbacks
        // add views into them.
        opentokSession.configureView();

        if (getServices().getSystemService().hasOnScreenNavigation()) {
            getServices().getSystemService().fullScreenModeEnabled(true);
            getServices().getSystemService().showLiveSystemUi();
        }

        // ask for bluetooth permission
        getServices().getPermissionService().requestPermission(Manifest.permission.BLUETOOTH)
                .then(new Promise.Callback<Boolean>() {
                    @Override
                    public Object run(Boolean granted) throws Throwable {
                        // Denying Bluetooth leaves the lesson. getServices() is checked because
                        // the result can arrive after the fragment has lost its services.
                        if (!granted) {
                            if (getServices() != null) {
                                getServices().getFragmentService().popFragment();
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * The notice is shown only to profiles that may not use the camera.
     */
    private void showTrialMessage() {
        if (profile.isCanUseCamera()) {
            trialStudentMessage.setVisibility(View.GONE);
        } else {
            trialStudentMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A connectivity change while paused only set a flag. The session is rebuilt now, and the
        // deferred restart calls resume itself, so the plain session resume is skipped.
        if (isReconnectionNeeded) {
            restartOpentokSessionDeferred();
        } else {
            opentokSession.resume();
        }
        // Runs one tick immediately, so the time UI is current on resume, and starts the
        // one-second chain that onPause removes.
        timerCallback.run();

        // Keeps the screen awake only while resumed; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        // Stops the time ticks before pausing the session so no UI update runs against a paused
        // screen.
        handler.removeCallbacks(timerCallback);
        opentokSession.pause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_LESSON_KEY, Utils.toJson(lesson));
        outState.putString(BUNDLE_PROFILE_KEY, Utils.toJson(profile));
        outState.putLong(BUNDLE_START_TIMESTAMP_KEY, startTimestamp);
        opentokSession.save(outState);
    }

    @Override
    public void onDestroy() {
        // The timer is stopped and the fragment unregistered before the session is destroyed, so
        // no tracking or restart starts on a torn-down fragment. The system UI is then restored
        // only if services are still reachable.
        stopTenMinutesTimer();
        EventBus.getDefault().unregister(this);
        opentokSession.destroy();
        if (getServices() != null && getServices().getSystemService() != null) {
            getServices().getSystemService().colorStatusBar(false);
            if (getServices().getSystemService().hasOnScreenNavigation()) {
                getServices().getSystemService().fullScreenModeEnabled(false);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        onClose();
        return super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (opentokSession.getVideoSize() != null) {
            updateStudentView(opentokSession.getVideoSize());
        }
    }

    /**
     * Fluent setter for the first creation; it must be called before onCreate or the fragment
     * throws.
     */
    public LiveLessonFragment setLesson(Lesson lesson) {
        this.lesson = lesson;
        return this;
    }

    public LiveLessonFragment setProfile(Profile profile) {
        this.profile = profile;
        return this;
    }

    /**
     * Sizes the preview to the video's aspect ratio at its measured width. In portrait, a 640x480
     * video at a width of 300 px gives 300 * 640 / 480 = 400 px. In landscape the sides swap,
     * giving 300 * 480 / 640 = 225 px. Before layout the measured width is 0, which gives a height
     * of 0.
     */
    private void updateStudentView(Point videoSize) {
        int orientation = getResources().getConfiguration().orientation;
        float width = videoSize.x;
        float height = videoSize.y;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            float tmp = width;
            width = height;
            height = tmp;
        }
        studentView.getLayoutParams().height = Math.round(studentView.getMeasuredWidth() * width / height);
        studentView.invalidate();
    }

    /**
     * Each call requests camera permission, even to switch off. The UI changes only when
     * permission is granted and the requested state differs from the session's, so repeated taps
     * are ignored.
     */
    private void setPublishStudentVideo(final boolean publish) {
        getServices().getPermissionService().requestPermission(Manifest.permission.CAMERA)
                .then(new Promise.Callback<Boolean>() {
                    @Override
                    public Object run(Boolean granted) throws Throwable {
                        if (granted) {
                            if (opentokSession.getPublishStudentVideo() != publish) {
                                opentokSession.setPublishStudentVideo(publish);
                                // While publishing, the enable-camera button hides and the
                                // microphone-off notice and the student preview container show;
                                // stopping reverses all three.
                                cameraButtonContainer.setVisibility(publish ? View.INVISIBLE : View.VISIBLE);
                                microphoneOffText.setVisibility(publish ? View.VISIBLE : View.INVISIBLE);
                                studentViewContainer.setVisibility(publish ? View.VISIBLE : View.INVISIBLE);
                                if (publish) {
                                    // Only switching on is tracked, and the preview is re-sized if
                                    // the session already knows the video size.
                                    getServices().getTrackingService().trackCameraOn(lesson.getId());
                                    if (opentokSession.getVideoSize() != null) {
                                        updateStudentView(opentokSession.getVideoSize());
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
    }

    private void sendName() {
        // Called from teacherConnected, so the name is sent on every teacher connection, including
        // reconnections.
        opentokSession.sendStudentName(profile.getDisplayName());
    }

    /**
     * Sends the text prefixed with the display name, so "hi" from Ann goes out as "Ann: hi" while
     * the flash shows only "hi". The flash stays fully opaque for 1000 ms and then fades over
     * another 1000 ms.
     */
    private void sendChatMessage() {
        if (chatInput.getText() != null && chatInput.getText().length() > 0) {
            final String message = chatInput.getText().toString();
            final String messageToSend = profile.getDisplayName() + ": " + message;
            opentokSession.sendChatMessage(messageToSend);
            chatMessageFlash.setText(message);
            chatMessageFlash.setAlpha(1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatMessageFlash.animate().alpha(0).setDuration(CHAT_MESSAGE_FLASH_DURATION).start();
                }
            }, CHAT_MESSAGE_FLASH_DURATION);
        }
        // Clearing runs even when nothing was sent, so empty input simply stays empty.
        chatInput.setText("");
    }

    /**
     * A positive lessonTime means the lesson is running. The bar width is container width times
     * progress, so 600 px at 0.25 gives 150 px. Otherwise the elapsed time reads zero, the bar is
     * empty, and the non-positive value is shown in the loading view.
     */
    private void updateTimeUi() {
        long lessonTime = lesson.getLessonTime();
        if (lessonTime > 0) {
            elapsedTime.setText(Utils.millisToDurationString(lessonTime));
            progressBar.getLayoutParams().width = (int)Math.round(progressBarContainer.getMeasuredWidth() * lesson.getProgress());
            progressBar.invalidate();
            loadingTime.setVisibility(View.GONE);
        } else {
            elapsedTime.setText(Utils.millisToDurationString(0));
            progressBar.getLayoutParams().width = 0;
            loadingTime.setVisibility(View.VISIBLE);
            loadingTime.setText(Utils.millisToDurationString(lessonTime));
        }
    }

    /**
     * Fades the overlay to alpha 0, which the tap handlers read as hidden, and hides the status
     * bar once the fade ends or is cancelled.
     */
    private void hideOverlay() {
        overlay
                .animate()
                .alpha(0)
                .setDuration(OVERLAY_ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        getServices().getSystemService().showStatusBar(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        getServices().getSystemService().showStatusBar(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
        cameraOnText.animate().alpha(0).setDuration(OVERLAY_ANIMATION_DURATION).start();
        cameraOffText.animate().alpha(0).setDuration(OVERLAY_ANIMATION_DURATION).start();
        // Slides the camera button up by the top bar's height less 10 dp and the student preview
        // by the full height, moving both into the space the hidden top bar used.
        cameraButtonContainer.animate().translationY(-topBar.getMeasuredHeight() + getServices().getSystemService().dpToPixels(10)).setDuration(OVERLAY_ANIMATION_DURATION).start();
        studentViewContainer.animate().translationY(-topBar.getMeasuredHeight()).setDuration(OVERLAY_ANIMATION_DURATION).start();
        toggleOverlayButton.setImageResource(R.drawable.expand);
        // Hiding the overlay also hides the chat bar and its opener button and dismisses the
        // keyboard.
        hideBottomBar();
        hideShowBottomBarButton();

        if (getServices().getSystemService().hasOnScreenNavigation()) {
            getServices().getSystemService().fullScreenModeEnabled(true);
        }
    }

    private void showOverlay() {
        // The status bar is requested first, and the views follow after 200 ms so they do not
        // animate in while the bar is still appearing.
        getServices().getSystemService().showStatusBar(true);

        // delay showing the views so the status bar can be completely shown
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlay
                        .animate()
                        .alpha(1)
                        .setDuration(OVERLAY_ANIMATION_DURATION)
                        .setListener(null)
                        .start();
                cameraOnText.animate().alpha(1.0f).setDuration(OVERLAY_ANIMATION_DURATION).start();
                cameraOffText.animate().alpha(1.0f).setDuration(OVERLAY_ANIMATION_DURATION).start();
                // Translation 0 returns both views from the offsets hideOverlay applied.
                cameraButtonContainer.animate().translationY(0).setDuration(OVERLAY_ANIMATION_DURATION).start();
                studentViewContainer.animate().translationY(0).setDuration(OVERLAY_ANIMATION_DURATION).start();
                toggleOverlayButton.setImageResource(R.drawable.shrink);
                showShowBottomBarButton();
                if (getServices().getSystemService().hasOnScreenNavigation()) {
                    getServices().getSystemService().showLiveSystemUi();
                }
            }
        }, STATUS_BAR_CLOSE_ANIMATION_DURATION);
    }

    /**
     * Focuses the chat input and asks for the soft keyboard before fading in the bar.
     */
    private void showBottomBar() {
        chatInput.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(chatInput, InputMethodManager.SHOW_IMPLICIT);
        bottomBar.setVisibility(View.VISIBLE);
        // Clearing the listener stops hideBottomBar's end handler from making the bar invisible
        // again when this fade-in ends.
        bottomBar.animate().alpha(1).setDuration(OVERLAY_ANIMATION_DURATION).setListener(null).start();
    }

    private void hideBottomBar() {
        getServices().getSystemService().hideKeyboard();
        // The bar becomes INVISIBLE only when the fade ends or is cancelled; INVISIBLE keeps its
        // layout space, so nothing else shifts.
        bottomBar.animate().alpha(0).setDuration(OVERLAY_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bottomBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    private void showShowBottomBarButton() {
        showBottomBarButton.setVisibility(View.VISIBLE);
        // The button is made visible at once but enabled only when its fade-in ends or is
        // cancelled.
        showBottomBarButton.animate().alpha(1).setDuration(OVERLAY_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showBottomBarButton.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                showBottomBarButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    private void hideShowBottomBarButton() {
        // Disabling before the fade-out means a tap during the 250 ms fade cannot reopen the chat
        // bar.
        showBottomBarButton.setEnabled(false);
        showBottomBarButton.animate().alpha(0).setDuration(OVERLAY_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showBottomBarButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                showBottomBarButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Returns a new params object on each call, so no two views share one instance.
     */
    private static ViewGroup.LayoutParams matchParentLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_live_class;
    }

    @Override
    public void reattachTeacherView(View view) {
        teacherView.removeAllViews();
        teacherView.addView(view);
    }

    @Override
    public void detachTeacherView(View view) {
        // Clears the container whatever view is passed.
        teacherView.removeAllViews();
    }

    @Override
    public void reattachStudentView(View view) {
        // Skips the call when the fragment is not attached, since the containers may not belong to
        // a live screen.
        if (!isAdded()) {
            return;
        }
        studentView.removeAllViews();
        studentView.addView(view, matchParentLayoutParams());
        // Removes and re-adds the teacher's current child with fresh match-parent params,
        // resetting its layout params after the student view changes.
        if (teacherView.getChildCount() > 0) {
            View child = teacherView.getChildAt(0);
            teacherView.removeView(child);
            teacherView.addView(child, matchParentLayoutParams());
        }
        if (opentokSession.getVideoSize() != null) {
            updateStudentView(opentokSession.getVideoSize());
        }
    }

    @Override
    public void detachStudentView(View view) {
        studentView.removeAllViews();
    }

    @Override
    public void teacherConnected() {
        // Reset on every teacher connection, so after a reconnection the close report uses the
        // latest connect time.
        startTimestamp = System.currentTimeMillis();
        getServices().getTrackingService().trackLiveClassStarted(lesson.getId());

        // Null-checked because the callback may arrive before configureView has bound the view.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.INVISIBLE);
        }
        sendName();
    }

    @Override
    public void teacherDisconnected() {
        loadingText.setText(R.string.live_class_waiting_for_teacher);

        if (lesson.getProgress() >= 0.90) {
            close();
        }
    }

    @Override
    public void videoDisabled() {
        // Reuses the connection indicator with its better-connection text.
        showConnectingIndicator();
    }

    @Override
    public void videoEnabled() {
        loadingContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void unrecoverableError(Object error) {
        // Reports the error through the shared handler and then leaves the lesson screen.
        getServices().getErrorService().defaultErrorHandler(error);
        getServices().getFragmentService().popFragment();
    }

    /**
     * Reports the close and then pops this fragment, unlike onClose, which only reports.
     */
    private void close() {
        onClose();
        getServices().getFragmentService().popFragment();
    }

    private void onClose() {
        LessonCloseHelper.onClose(getContext(), getServices(), lesson, startTimestamp, false);
    }

    /**
     * An offline event only shows the indicator. A restart follows an offline-to-online change, or
     * a change between mobile and non-mobile while online; for example, a mobile event after wifi
     * triggers a restart. An offline event stores online as false, so the next online event counts
     * as a transition.
     */
    public void onEvent(ConnectivityEvent e) {
        getServices().getSystemService().log("live lesson fragment received connectivity event: %s", Utils.toJson(e));
        if (!e.isOnline()) {
            showConnectingIndicator();
            // it doesn't make sense to restart if we aren't connected since it will fail
            // we will restart when we once again get connected
        }
        if (!connectivityIsOnline && e.isOnline()) {
            if (isResumed()) {
                restartOpentokSessionDeferred();
            } else {
                isReconnectionNeeded = true;
            }
        } else if (connectivityIsMobile != e.isMobile() && e.isOnline()) {
            if (isResumed()) {
                restartOpentokSessionDeferred();
            } else {
                isReconnectionNeeded = true;
            }
        }
        // The stored state is updated after the comparisons, so each event is judged against the
        // one before it.
        connectivityIsOnline = e.isOnline();
        connectivityIsMobile = e.isMobile();
    }

    /**
     * Restarts come 3000 ms after the latest request; two events 1 s apart give one restart 3 s
     * after the second. The flag is cleared here because a restart is now queued.
     */
    private void restartOpentokSessionDeferred() {
        // show connecting overlay
        showConnectingIndicator();
        // delay restarting the opentok session so our connectivity indicator has some chance to change to online
        handler.removeCallbacks(opentokSessionRestarter);
        handler.postDelayed(opentokSessionRestarter, 3000);
        isReconnectionNeeded = false;
    }

    private void restartOpentokSession() {
        if (opentokSession == null) {
            return;
        }
        // A restart that comes due while paused is left to onResume; one after onDestroy is
        // dropped, as the fragment never resumes again.
        if (!isResumed()) {
            isReconnectionNeeded = true;
            return;
        }
        // The publish state must be read before destroy, because the new session starts
        // unconfigured.
        getServices().getSystemService().log("restarting opentok session because of connectivity change");
        // remember if we were sending video
        boolean wasPublishingVideo = opentokSession.getPublishStudentVideo();
        // destroy old session
        opentokSession.destroy();
        // recreate the session
        opentokSession = createOpenTokSession();
        // configureView runs before resume so the new session can attach its views into the
        // containers, and publishing is restored last, once the session is running.
        opentokSession.configureView();
        opentokSession.resume();
        // initialize the video and audio streams with the value right before the session has been destroyed
        opentokSession.setPublishStudentVideo(wasPublishingVideo);
    }

    private LiveLessonOpentokSession createOpenTokSession() {
        // Passes the current services, context, lesson and profile, and this fragment as the
        // listener, so each rebuilt session reports back to the same fragment.
        return new LiveLessonOpentokSession(getServices(), getContext(), lesson, profile, this);
    }

    private void showConnectingIndicator() {
        // Null-checked because connectivity events and session callbacks can arrive before
        // configureView binds these views.
        if (loadingText != null && loadingContainer != null) {
            loadingText.setText(R.string.live_class_waiting_for_better_connection);
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * run executes on the Timer thread, so it posts to the handler, and the tracking call and the
     * timer shutdown both run on the handler's thread.
     */
    private class SendTenMinutesStatistics extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getServices().getTrackingService().trackLiveClass10(lesson.getId());
                    // Stopping after the single firing ends the Timer thread instead of leaving it
                    // idle until onDestroy.
                    stopTenMinutesTimer();
                }
            });
        }
    }
}
