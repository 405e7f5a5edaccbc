/*
 * Shows one lesson as a card and turns taps on it into lesson-service calls: join, favourite,
 * feedback, and download, cancel or delete of a recording. The setters take the services,
 * listener, lesson and mode, and each ends in update(), which redraws the favourite, download,
 * tools, join-button and visibility parts from the lesson's current state. While the card is
 * attached, a timer refreshes the join button and an event-bus listener redraws download progress
 * and tools for the matching lesson. Services must be set before setLesson, because setLesson and
 * every click handler call through them.
 */
package com.lorbelix.lorbelix_android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.adapters.RatingAdapter;
import com.lorbelix.lorbelix_android.dialogs.MessageDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.QuestionDialogFactory;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.events.LessonDownloadCancelledEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadErrorEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadProgressEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadSuccessEvent;
import com.lorbelix.lorbelix_android.fragments.FeedbackFragment;
import com.lorbelix.lorbelix_android.fragments.InstructorFragment;
import com.lorbelix.lorbelix_android.models.DownloadInfo;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.LessonService;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.utils.LessonAttender;
import com.lorbelix.lorbelix_android.utils.WeakEventListener;
import com.lorbelix.lorbelix_android.utils.WeakRunnable;

import de.greenrobot.event.EventBus;

public class LessonCardView extends BaseView {
    /**
     * Called after a favourite change succeeds, after a recording download starts, and after a
     * scheduled lesson's notification is unregistered, so the host can refresh its list.
     */
    public interface Listener {
        void favoriteToggled(Lesson lesson);
    }

    /**
     * Full shows every detail, and its tools row appears only for recordings. Compact hides the
     * details and turns the tools button into a remove action.
     */
    public enum Mode {
        Full,
        Compact
    }

    /**
     * SECOND_IN_MILLIS (1000) is cast to int and then multiplied by 10, giving 10 000 ms between
     * join-button refreshes.
     */
    private static final int UPDATE_INTERVAL = (int) DateUtils.SECOND_IN_MILLIS * 10;

    /**
     * These initializers run after BaseView's constructor returns, so the lookups find views only
     * if that constructor has already added the layout.
     */
    private final CardView cardView = findViewById(R.id.lesson_card_card);
    private final ImageView instructorImage = findViewById(R.id.lesson_card_instructor_image);
    private final TextView instructorName = findViewById(R.id.lesson_card_instructor_name);
    private final TextView lessonName = findViewById(R.id.lesson_card_name);
    private final TextView date = findViewById(R.id.lesson_card_date);
    private final TextView time = findViewById(R.id.lesson_card_time);
    private final TextView lessonDuration = findViewById(R.id.lesson_card_duration);
    private final TextView studio = findViewById(R.id.lesson_card_studio);
    private final TextView language = findViewById(R.id.lesson_card_language);
    private final TextView level = findViewById(R.id.lesson_card_level);
    private final TextView description = findViewById(R.id.lesson_card_description);
    private final TextView quoteInstructorName = findViewById(R.id.lesson_card_quote_instructor_name);
    private final TextView special = findViewById(R.id.lesson_card_special);
    private final Button feedbackButton = findViewById(R.id.lesson_card_give_feedback_button);
    private final Button favouriteButton = findViewById(R.id.lesson_card_favourite_button);
    private final Button toolsButton = findViewById(R.id.lesson_card_tools_button);
    private final ImageView toolsIcon = findViewById(R.id.lesson_card_tools_icon);
    private final View tools = findViewById(R.id.lesson_card_tools);
    private final ImageView favouriteIcon = findViewById(R.id.lesson_card_favourite_icon);
    private final ImageView downloadedIcon = findViewById(R.id.lesson_card_downloaded_icon);
    private final ImageView liveClassIcon = findViewById(R.id.lesson_card_live_class_icon);
    private final Button joinButton = findViewById(R.id.lesson_card_join_button);
    private final View progressBar = findViewById(R.id.lesson_card_progress_bar);
    private final LinearLayout buttonLayout = findViewById(R.id.lesson_card_button_layout);
    private final RecyclerView ratingView = findViewById(R.id.lesson_card_rating);

    /**
     * Bound to the main looper's handler so its refreshes touch the views on the UI thread.
     * Started and stopped with window attachment.
     */
    private final WeakRunnable<LessonCardView> timeUpdater = new TimeUpdater(this, new Handler(Looper.getMainLooper()));
    /**
     * Registered on attach and unregistered on detach. It holds the card weakly, like the time
     * updater.
     */
    private final WeakEventListener<LessonCardView> downloadEventListener = new DownloadEventListener(this);

    /**
     * Null until setLesson. The update helpers return early while it is null, and the event
     * listener ignores events for it.
     */
    private Lesson lesson;
    /**
     * Not set by the constructor. Until setServices is called, the listener lambdas and setLesson
     * would dereference null.
     */
    private Services services;
    private Listener listener;
    private Mode mode;

    /**
     * The click handlers only forward to private methods, and each of those reads both lesson and
     * services at click time, not at construction.
     */
    public LessonCardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        instructorImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the instructor screen for the bound lesson's instructor id. The fragment
                // is pushed first and configured afterwards.
                services.getFragmentService().<InstructorFragment>pushFragment(InstructorFragment.class).setInstructorId(lesson.getInstructor());
            }
        });

        joinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                joinButtonClicked();
            }
        });
        favouriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                favouriteButtonClicked();
            }
        });
        feedbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackButtonClicked();
            }
        });
        toolsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toolsButtonClicked();
            }
        });

        // Runs update() with lesson still null: only the static list in updateVisibilities is
        // applied, and every lesson-dependent step returns early without touching services.
        setMode(Mode.Full);
    }

    /**
     * The profile is fetched asynchronously before attending, because LessonAttender needs it. A
     * failed fetch goes to the default error handler and nothing is attended.
     */
    private void joinButtonClicked() {
        services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) {
                LessonAttender.attendLesson(getContext(), services, profile, lesson);
                return null;
            }
        }).error(services.getErrorService().defaultErrorHandler());
    }

    private void favouriteButtonClicked() {
        toggleFavorite(lesson);
    }

    /**
     * Feedback needs a connection, so offline users get a dialog instead of the modal fragment.
     */
    private void feedbackButtonClicked() {
        if (services.getConnectivityService().isOnline()) {
            services.getFragmentService().<FeedbackFragment>pushModalFragment(FeedbackFragment.class).setLessonId(lesson.getId());
        } else {
            MessageDialogFactory.show(getContext(), R.string.dialog_offline_feedback_title, R.string.dialog_offline_feedback_content);
        }
    }

    /**
     * Picks the tools action from the lesson kind. A recording with a notification time counts as
     * scheduled, a recording without one as a downloadable recording, and anything else as live.
     */
    private void toolsButtonClicked() {
        if (lesson.isRecording()) {
            if (lesson.getNotifTime() != null) {
                toolsButtonClickedForScheduledLessons();
            } else {
                toolsButtonClickedForRecording();
            }
        } else {
            toolsButtonClickedForLiveLesson();
        }
    }

    // region Scheduled lesson
    private void toolsButtonClickedForScheduledLessons() {
        // Only the notification is removed here. No card state is redrawn, so the listener is what
        // lets the host react.
        services.getNotificationService().unregisterNotificationForLesson(lesson);

        if (listener != null) {
            listener.favoriteToggled(lesson);
        }
    }
    // endregion

    // region Recording functions
    private void toolsButtonClickedForRecording() {
        // Both flags are read fresh from the service, because downloads can finish or fail between
        // redraws.
        boolean isDownloaded = services.getLessonService().isDownloaded(lesson);
        boolean isDownloading = services.getLessonService().getDownloadProgress(lesson) != null;
        // A finished download wins over an in-progress one, and a download in progress is
        // cancelled rather than restarted.
        if (isDownloaded) {
            deleteDownloadedRecording();
        } else if (isDownloading) {
            cancelDownload();
        } else {
            // In Compact mode the same button reads as a remove action (see updateTools), so a
            // recording that is neither downloaded nor downloading is unfavourited instead.
            if (mode == Mode.Full) {
                downloadRecording();
            } else {
                removeFromFavorites();
            }
        }
    }

    private void deleteDownloadedRecording() {
        // The download is removed only after the user confirms. A negative answer leaves the
        // download and the card unchanged.
        QuestionDialogFactory.show(getContext(), R.string.dialog_lesson_delete_recording_confirm_title, R.string.dialog_lesson_delete_recording_confirm_content, R.string.common_remove).then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean answer) {
                if (answer) {
                    services.getLessonService().deleteDownload(lesson);
                    // Redraws immediately, without waiting for a download event, so the icon
                    // switches back to the download state.
                    updateTools();
                }
                return null;
            }
        });
    }

    private void cancelDownload() {
        // deleteDownload also stops an in-progress download. updateTools then clears the progress
        // bar once the service no longer reports progress.
        services.getLessonService().deleteDownload(lesson);
        updateTools();
    }

    private void downloadRecording() {
        // The offline check happens up front, so no link request is sent without a connection.
        if (services.getConnectivityService().isOnline()) {
            services.getLessonService().getLessonDownloadLink(lesson)
                    .then(new Promise.Callback<DownloadInfo>() {
                        @Override
                        public Object run(DownloadInfo downloadInfo) {
                            // The fresh link replaces the lesson's archive URL only when it is
                            // non-null and non-empty. Otherwise the existing URL is used for the
                            // download.
                            if (downloadInfo != null && downloadInfo.getUrl() != null && !downloadInfo.getUrl().isEmpty()) {
                                lesson.setArchiveUrl(downloadInfo.getUrl());
                            }

                            // The download promise is returned, so the next callback receives its
                            // DownloadResult.
                            return services.getLessonService().download(lesson);
                        }
                    })
                    .then(new Promise.Callback<LessonService.DownloadResult>() {
                        @Override
                        public Object run(LessonService.DownloadResult result) {
                            // Only a started download marks the lesson as favourite in the UI and
                            // notifies the listener. A limit result shows its dialog instead.
                            if (result == LessonService.DownloadResult.DownloadStarted) {
                                updateFavoriteUi();
                                if (listener != null) {
                                    listener.favoriteToggled(lesson);
                                }
                            } else if (result == LessonService.DownloadResult.DownloadLimitReached) {
                                Resources resources = getResources();
                                // The limit comes from a config integer and is formatted into the
                                // message. For example, a limit of 5 fills the format's number
                                // slot with 5.
                                int downloadLimit = resources.getInteger(R.integer.config_recording_download_limit);
                                String content = String.format(getString(R.string.dialog_offline_class_limit_content_format), downloadLimit);
                                MessageDialogFactory.show(getContext(), R.string.dialog_offline_class_limit_title, content);
                            }

                            // Runs for every result, so a download that has begun shows its
                            // percentage right away rather than waiting for the first progress
                            // event.
                            updateDownloadProgress();
                            return null;
                        }
                    })
                    .error(services.getErrorService().defaultErrorHandler());
        } else {
            MessageDialogFactory.show(getContext(), R.string.dialog_offline_download_title, R.string.dialog_offline_download_content);
        }
    }

    // endregion

    // region Live lesson functions
    private void toolsButtonClickedForLiveLesson() {
        // For live lessons the tools button only ever removes the favourite.
        removeFromFavorites();
    }

    private void removeFromFavorites() {
        // No error handler is attached here. On failure, setFavorite's own handlers show any
        // offline dialog and re-enable the buttons.
        setFavorite(lesson, false).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object result) {
                updateFavoriteUi();
                updateTools();
                return null;
            }
        });
    }
    // endregion

    // region Lifecycle
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the periodic refresh, so a countdown that reaches zero enables the join button
        // without a rebind.
        timeUpdater.start();
        downloadEventListener.register();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer and the bus registration together, so a detached card receives no more
        // events and no more ticks.
        timeUpdater.stop();
        downloadEventListener.unregister();
    }
    // endregion

    public Lesson getLesson() {
        return lesson;
    }

    public LessonCardView setLesson(Lesson lesson) {
        // Expects services to be set already: the image load below and the update() at the end
        // both call the lesson service.
        this.lesson = lesson;

        services.getLessonService().getLessonImage(lesson, instructorImage);
        instructorName.setText(lesson.getInstructorName());

        lessonName.setText(lesson.getName());
        lessonDuration.setText(String.format(getString(R.string.lesson_card_duration_format), lesson.getDurationMinutes()));
        studio.setText(lesson.getLocationStr());
        language.setText(Utils.langCodeToLanguage(lesson.getLanguage()));
        level.setText(lesson.getLevel());
        String descriptionWithQuote = lesson.getDescription();
        if (lesson.getQuote() != null) {
            // The quote is appended as HTML italics after two breaks. For example, description
            // "Stretch" and quote "Breathe" become Stretch<br><br><i>"Breathe"</i>, which
            // Html.fromHtml renders below.
            descriptionWithQuote += "<br><br><i>\"" + lesson.getQuote() + "\"</i>";
            quoteInstructorName.setText(lesson.getInstructorName());
            quoteInstructorName.setVisibility(VISIBLE);
        }
        description.setText(Html.fromHtml(descriptionWithQuote));
        // LinkMovementMethod makes links in the HTML description tappable.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        // A notification time, when present, replaces the start time as the date and time shown.
        if (lesson.getNotifTime() == null) {
            date.setText(DateFormat.getMediumDateFormat(getContext()).format(lesson.getStartTime()));
            time.setText(DateFormat.getTimeFormat(getContext()).format(lesson.getStartTime()));
        } else {
            date.setText(DateFormat.getMediumDateFormat(getContext()).format(lesson.getNotifTime()));
            time.setText(DateFormat.getTimeFormat(getContext()).format(lesson.getNotifTime()));
        }

        // This themed styling is overwritten by updateTimeDependentParts during update() whenever
        // the lesson cannot yet be joined.
        joinButton.setBackgroundResource(lesson.getTheme().getButtonBackgroundResId());
        joinButton.setTextColor(Color.WHITE);
        joinButton.setText(lesson.getTheme().getJoinTextResId());

        // Ratings are only bound when present; an empty or null list removes any previous
        // lesson's ratings.
        if (lesson.getRatings() != null && lesson.getRatings().size() > 0) {
            RatingAdapter ratingAdapter = new RatingAdapter(lesson.getRatings());
            ratingView.setLayoutManager(new LinearLayoutManager(getContext()));
            ratingView.setAdapter(ratingAdapter);
        } else {
            ratingView.setAdapter(null);
        }

        liveClassIcon.setImageResource(R.drawable.ic_live_class_primary_24dp);

        // Redraws everything for the new lesson, including mode-based visibilities that depend on
        // the lesson's kind.
        update();

        return this;
    }

    public LessonCardView setMode(Mode mode) {
        // Safe to call before a lesson is bound. update() then applies only the static visibility
        // list.
        this.mode = mode;
        update();
        return this;
    }

    public LessonCardView setServices(Services services) {
        this.services = services;
        return this;
    }

    public LessonCardView setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public LessonCardView setCardElevation(float cardElevation) {
        cardView.setCardElevation(cardElevation);
        // Corner-overlap prevention is turned on only for a non-zero elevation. Values within
        // 0.00001 of zero, either sign, count as zero.
        cardView.setPreventCornerOverlap(Math.abs(cardElevation) > 0.00001);
        return this;
    }

    /**
     * The order matters: updateDownloadProgress can set the tools text to a percentage, and
     * updateTools leaves that text alone while progress is reported. updateVisibilities runs last
     * so its GONE and VISIBLE choices win over the earlier steps.
     */
    private void update() {
        updateFavoriteUi();
        updateDownloadProgress();
        updateTools();
        updateTimeDependentParts();
        updateVisibilities();
    }

    private void updateFavoriteUi() {
        if (lesson == null) return;

        // The text colour follows the theme in both states. The large favourite icon appears only
        // when the lesson is a favourite.
        favouriteButton.setTextColor(lesson.getTheme().getFavouriteTextColor(getContext()));
        if (lesson.isFavorite()) {
            favouriteButton.setText(lesson.getTheme().getFavoriteRemoveTextResId());
            favouriteIcon.setImageResource(lesson.getTheme().getFavoriteIconLargeResId());
        } else {
            favouriteButton.setText(lesson.getTheme().getFavoriteAddTextResId());
            favouriteIcon.setImageDrawable(null);
        }
    }

    private void updateDownloadProgress() {
        if (lesson == null) return;

        // Progress is a fraction from the service. For example, 0.426 times 100 is 42.6, which
        // rounds to 42 in the button text, and the bar is sized from the same fraction. A null
        // progress leaves both as they are.
        if (lesson.isRecording()) {
            Float mDownloadProgress = services.getLessonService().getDownloadProgress(lesson);
            if (mDownloadProgress != null) {
                toolsButton.setText(String.format(getString(R.string.lesson_card_downloading_format), Math.round(mDownloadProgress * 100)));
                updateProgressBar(mDownloadProgress);
            }
        }
    }

    private void updateProgressBar(float mDownloadProgress) {
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        // The bar width is the card's width scaled by the fraction. For example, a 400 px card at
        // 0.25 gives 100 px. Before layout getWidth() is 0, so the bar stays empty.
        params.width = Math.round(getWidth() * mDownloadProgress);
        progressBar.setLayoutParams(params);
    }

    private void updateTools() {
        if (lesson == null) return;

        if (lesson.isRecording()) {
            // Only when no download is running: the bar is reset and the icons and text reflect
            // the downloaded state. While downloading, the text is left to updateDownloadProgress.
            if (services.getLessonService().getDownloadProgress(lesson) == null) {
                updateProgressBar(0);
                if (services.getLessonService().isDownloaded(lesson)) {
                    toolsIcon.setImageResource(R.drawable.downloaded_icon_big);
                    downloadedIcon.setImageResource(R.drawable.downloaded_icon_big);
                    // A downloaded recording reads "downloaded" in Full mode and "remove from
                    // offline" in Compact, matching the delete action that toolsButtonClicked
                    // takes for it.
                    if (mode == Mode.Full) {
                        toolsButton.setText(R.string.lesson_card_downloaded);
                        buttonLayout.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        toolsButton.setText(R.string.lesson_card_remove_from_offline);
                    }
                } else {
                    toolsIcon.setImageResource(R.drawable.download_icon_big);
                    downloadedIcon.setImageDrawable(null);
                    buttonLayout.setBackgroundColor(Color.TRANSPARENT);
                    // In Full the button offers a download. In Compact it offers removal from the
                    // schedule when a notification time exists, otherwise the theme's
                    // remove-favourite text, matching the unregister or unfavourite action that a
                    // click performs.
                    if (mode == Mode.Full) {
                        toolsButton.setText(R.string.lesson_card_download);
                    } else if (lesson.getNotifTime() != null) {
                        toolsButton.setText(getString(R.string.lesson_card_remove_from_schedule));
                    } else {
                        toolsButton.setText(lesson.getTheme().getFavoriteRemoveTextResId());
                    }
                }
            } else {
                buttonLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            buttonLayout.setBackgroundColor(Color.TRANSPARENT);
            // Non-recording lessons always show the remove-favourite text, because their tools
            // action only unfavourites.
            toolsButton.setText(getString(lesson.getTheme().getFavoriteRemoveTextResId()));
        }
    }

    private void updateTimeDependentParts() {
        if (lesson == null) return;

        // Recordings can always be joined. Other lessons ask canBeJoined, which may change over
        // time, and that is why the timer re-runs this method.
        if (lesson.isRecording() || lesson.canBeJoined(getContext())) {
            joinButton.setEnabled(true);
            joinButton.setBackgroundResource(lesson.getTheme().getButtonBackgroundResId());
            joinButton.setTextColor(Color.WHITE);
            joinButton.setText(lesson.getTheme().getJoinTextResId());
        } else {
            joinButton.setEnabled(false);
            joinButton.setBackgroundResource(R.drawable.lorbelix_gray_button);
            joinButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray));
            // While disabled, the label is a countdown built from getTimeToLesson with minute,
            // hour and day plurals. It refreshes on each 10 s tick.
            joinButton.setText(Utils.millisToCountdownString(getContext(), lesson.getTimeToLesson(), R.plurals.lesson_join_minutes, R.plurals.lesson_join_hours, R.plurals.lesson_join_days));
        }
    }

    private void updateVisibilities() {
        int[] toggledViewIds = new int[]{
                R.id.lesson_card_favourite_button,
                R.id.lesson_card_details_container,
                R.id.lesson_card_details_separator,
                R.id.lesson_card_special,
                R.id.lesson_card_description,
                R.id.lesson_card_give_feedback_button,
                R.id.lesson_card_special,
                R.id.lesson_card_tools_separator,
                R.id.lesson_card_tools_icon,
                R.id.lesson_card_quote_instructor_name,
                R.id.lesson_card_rating
        };
        int elementCount = toggledViewIds.length;

        // First a blanket pass: Compact hides every listed view and Full shows them all. The
        // per-lesson rules below then narrow that down.
        if (mode == Mode.Compact) {
            for (int i = 0; i < elementCount; ++i) {
                findViewById(toggledViewIds[i]).setVisibility(GONE);
            }
        } else {
            for (int i = 0; i < elementCount; ++i) {
                findViewById(toggledViewIds[i]).setVisibility(VISIBLE);
            }
        }

        if (lesson != null) {
            // The special label shows only in Full mode and only for special lessons.
            special.setVisibility(mode == Mode.Full && lesson.isSpecial() ? VISIBLE : GONE);
            // Feedback appears only in Full mode, once the lesson has progress above zero.
            feedbackButton.setVisibility(mode == Mode.Full && lesson.getProgress() > 0 ? VISIBLE : GONE);
            // In Full mode, recordings keep the favourite button, while other lessons keep it only
            // until progress starts. For example, a live lesson with progress 0 shows it, and the
            // same lesson with progress 1 hides it in favour of feedback.
            favouriteButton.setVisibility(mode == Mode.Full && (lesson.isRecording() || lesson.getProgress() <= 0) ? VISIBLE : GONE);
            // The tools row is hidden only for non-recordings in Full mode. Compact always shows
            // it as the remove action.
            tools.setVisibility(mode == Mode.Full && !lesson.isRecording() ? GONE : VISIBLE);

            // The small badge shows the recording's download state outside Full mode, and live
            // lessons show the live-class icon in Compact mode.
            downloadedIcon.setVisibility(mode != Mode.Full && lesson.isRecording() ? VISIBLE : GONE);
            liveClassIcon.setVisibility(mode == Mode.Compact && !lesson.isRecording() ? VISIBLE : GONE);

            // History lessons without an archive hide the buttons and show the empty archive
            // message; any other lesson shows the buttons again if the card is rebound.
            if (lesson.isHistoryLesson() && !lesson.isArchiveExist()) {
                buttonLayout.setVisibility(View.GONE);
                findViewById(R.id.lesson_card_empty_archive_message).setVisibility(VISIBLE);
            } else {
                buttonLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.lesson_card_empty_archive_message).setVisibility(GONE);
            }
        }
    }

    private void toggleFavorite(final Lesson lesson) {
        // The new value is the opposite of the lesson's current flag. Errors that setFavorite
        // re-rejects reach the default error handler.
        setFavorite(lesson, !lesson.isFavorite()).error(services.getErrorService().defaultErrorHandler());
    }

    private Promise setFavorite(final Lesson lesson, boolean toFavorite) {
        // Both buttons stay disabled until the request settles, which blocks a second toggle while
        // one is still in flight.
        toolsButton.setEnabled(false);
        favouriteButton.setEnabled(false);
        return services.getLessonService().setFavorite(lesson, toFavorite)
                .then(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object result) {
                        // On success the buttons are re-enabled and redrawn from the lesson, and
                        // the listener is told. The result is passed on so later callbacks see it.
                        toolsButton.setEnabled(true);
                        favouriteButton.setEnabled(true);
                        updateFavoriteUi();
                        updateTools();

                        if (listener != null) {
                            listener.favoriteToggled(lesson);
                        }

                        return result;
                    }
                })
                .error(NetworkError.class, new Promise.Callback<NetworkError>() {
                    @Override
                    public Object run(NetworkError error) {
                        // Only offline failures get a dialog, with wording that depends on whether
                        // the lesson is a recording (favourite) or live (booking).
                        if (error.isOfflineError()) {
                            if (lesson.isRecording()) {
                                MessageDialogFactory.show(getContext(), R.string.dialog_offline_favorite_title, R.string.dialog_offline_favorite_content);
                            } else {
                                MessageDialogFactory.show(getContext(), R.string.dialog_offline_booking_title, R.string.dialog_offline_booking_content);
                            }
                        }

                        // Rejecting again passes the error on to the catch-all handler below, so
                        // the buttons are re-enabled for network errors too.
                        return Promise.reject(error);
                    }
                }).error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object error) {
                        // Runs for any failure, including rejections passed on from the network
                        // handler. It re-enables the buttons, then rejects again so the caller's
                        // error handler still runs.
                        toolsButton.setEnabled(true);
                        favouriteButton.setEnabled(true);
                        return Promise.reject(error);
                    }
                });
    }

    @Override
    protected int getLayout() {
        // The layout whose view ids the field initializers look up.
        return R.layout.view_lesson_card;
    }

    /**
     * Holds the card weakly through WeakEventListener and subscribes on the default EventBus. The
     * onEvent overloads are chosen by event type.
     */
    public static class DownloadEventListener extends WeakEventListener<LessonCardView> {
        public DownloadEventListener(LessonCardView owner) {
            super(owner, EventBus.getDefault());
        }

        public void onEvent(LessonDownloadProgressEvent event) {
            // A null strong reference means the card has been collected, and the event is dropped.
            LessonCardView owner = getStrongReference();
            // Download events arrive for every lesson; only the card showing the matching id
            // reacts. A card attached before setLesson shows no lesson yet and ignores them.
            if (owner != null && owner.lesson != null && owner.lesson.getId() == event.getId()) {
                // Progress events only update the percentage text and bar, not the icons or the
                // tools text.
                owner.updateDownloadProgress();
            }
        }

        /**
         * Cancel, error and success all end a download, so each one redraws the tools for the
         * matching lesson.
         */
        public void onEvent(LessonDownloadCancelledEvent event) {
            updateTools(event.getId());
        }

        public void onEvent(LessonDownloadErrorEvent event) {
            updateTools(event.getId());
        }

        public void onEvent(LessonDownloadSuccessEvent event) {
            updateTools(event.getId());
        }

        private void updateTools(long id) {
            LessonCardView owner = getStrongReference();
            // Matching is by lesson id, the same rule as for progress events. An unbound or
            // collected card does nothing.
            if (owner != null && owner.lesson != null && owner.lesson.getId() == id) {
                owner.updateTools();
            }
        }
    }

    /**
     * Holds the card weakly and is given the main-looper handler and the 10 000 ms interval.
     */
    private static class TimeUpdater extends WeakRunnable<LessonCardView> {
        public TimeUpdater(LessonCardView owner, Handler handler) {
            super(owner, handler, UPDATE_INTERVAL);
        }

        @Override
        protected void run(LessonCardView owner) {
            // Each tick refreshes only the join button, which is the only part of the card that
            // depends on the clock.
            owner.updateTimeDependentParts();
        }
    }
}
