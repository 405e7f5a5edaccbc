/*
 * Shows one lesson's details with a floating action menu for feedback, favourites, scheduling and
 * downloading recordings, and blocks each action behind a membership check. onCreate registers a
 * bus listener for download events. configureView wires the side drawer and requests the user's
 * profile, and initViews binds the views and click handlers. Each time the base class fills the
 * lesson views, update() refreshes dates, favourite state, download state, join or booking buttons
 * and visibilities. Later download events and favourite requests refresh only the parts they
 * affect, and only when the event's lesson id matches the shown lesson. The profile and the lesson
 * are shared across all handlers.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.appindexing.Action;
import com.google.android.material.navigation.NavigationView;
import com.lorbelix.lorbelix_android.MainActivity;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.MessageDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.QuestionDialogFactory;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.events.LessonDownloadCancelledEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadErrorEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadProgressEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadSuccessEvent;
import com.lorbelix.lorbelix_android.events.NavigationDrawerItemClick;
import com.lorbelix.lorbelix_android.models.DownloadInfo;
import com.lorbelix.lorbelix_android.models.HistoryLesson;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.LessonService;
import com.lorbelix.lorbelix_android.utils.SchedulingHelper;
import com.lorbelix.lorbelix_android.utils.WeakEventListener;
import com.lorbelix.lorbelix_android.views.ProfileView;

import de.greenrobot.event.EventBus;

public class LessonDescriptionFragment extends BaseLessonDescriptionFragment {
    private TextView recordedDate, liveDate, liveTime, special;
    /**
     * Stays null until the profile request started in configureView resolves with a non-null
     * profile, so membership checks made before that receive null.
     */
    private Profile profile;
    /**
     * Set by sendPremiumClassTrackingEvent so the premium-class view is tracked at most once for
     * each fragment instance.
     */
    private boolean isPremiumClassTrackingSent = false;
    private FloatingActionMenu actionButton;
    private FloatingActionButton actionFakeButton;

    private Button bookingButton;
    private FloatingActionButton toolsButton;
    private FloatingActionButton favouriteButton;
    private LinearLayout recordedDateLayout;
    private ImageView favouriteIcon;
    private LinearLayout membershipProposalContainer;
    private Button membershipProposalButton;
    /**
     * Registered in onCreate and unregistered in onDestroy, so download events reach this fragment
     * for its whole lifetime, not just while its view exists.
     */
    private WeakEventListener<LessonDescriptionFragment> downloadEventListener;
    private NavigationView navigationView;
    /**
     * Built in initViews with the lesson current at that moment, then used by the schedule button
     * to open its date and time pickers.
     */
    private SchedulingHelper schedulingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The listener holds the fragment through its weak-reference base, so its handlers must
        // cope with the fragment being gone.
        downloadEventListener = new DownloadEventListener(this);
        downloadEventListener.register();
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        navigationView = (NavigationView) view.findViewById(R.id.lesson_description_nav_view);
        // The drawer view can be absent from the layout; when it is, neither the header nor the
        // profile is loaded, and profile stays null.
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(final MenuItem menuItem) {
                    ((MainActivity) getActivity()).changeNavigationPage(new NavigationDrawerItemClick(menuItem.getItemId()));
                    return true;
                }
            });

            View header = navigationView.getHeaderView(0);
            addHeaderInfo(header);
            // The profile is requested after the header is set up; its callback both gates the
            // lesson and swaps the drawer menu.
            getProfile();
        }
    }

    private void addHeaderInfo(View headerView) {
        ProfileView profileView = (ProfileView) headerView.findViewById(R.id.nav_header_profile);
        profileView.setServices(getServices());
    }

    private void getProfile() {
        getServices().getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(final Profile updatedProfile) throws Throwable {
                // A null profile leaves the proposal hidden and the drawer menu unchanged.
                if (updatedProfile != null) {
                    profile = updatedProfile;

                    // Runs after the views are bound, so the membership container and both buttons
                    // exist. When the user has no access, the proposal replaces the join and
                    // booking buttons.
                    if (!getServices().getLessonService().isAccessedLesson(profile, lesson)) {
                        // display proposal for free users instead of buttons
                        membershipProposalContainer.setVisibility(View.VISIBLE);
                        joinButton.setVisibility(View.GONE);
                        bookingButton.setVisibility(View.GONE);
                        // Sent once per page; isPremiumClassTrackingSent keeps a rebuilt view
                        // from sending it again.
                        sendPremiumClassTrackingEvent();
                    }

                    // Only the exact membership string "premium" selects the premium drawer menu;
                    // any other value gets the standard menu. Clearing the menu first stops the
                    // inflated items from being added to items already there.
                    if (profile.getMembership().equals("premium")) {
                        navigationView.getMenu().clear();
                        navigationView.inflateMenu(R.menu.drawer_premium);
                    } else {
                        navigationView.getMenu().clear();
                        navigationView.inflateMenu(R.menu.drawer);
                    }
                }
                return null;
            }
        }).error(getServices().getErrorService().defaultErrorHandler());
    }

    private void sendPremiumClassTrackingEvent() {
        // Needs a lesson for its id. The flag is set only after the tracking call, so a call with
        // no lesson can still send the event later.
        if (lesson != null && !isPremiumClassTrackingSent) {
            getServices().getTrackingService().trackViewPremiumClass(lesson.getId());
            isPremiumClassTrackingSent = true;
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        recordedDate = (TextView) view.findViewById(R.id.lesson_description_date);
        liveDate = (TextView) view.findViewById(R.id.lesson_description_live_date);
        liveTime = (TextView) view.findViewById(R.id.lesson_description_live_time);
        special = (TextView) view.findViewById(R.id.lesson_description_special);
        // The action menu and the separate fake button are always shown and hidden together. The
        // fake button also carries the download progress ring.
        actionButton = (FloatingActionMenu) view.findViewById(R.id.lesson_description_action_buttons);
        FloatingActionButton feedbackButton = (FloatingActionButton) view.findViewById(R.id.lesson_description_action_feedback);
        favouriteButton = (FloatingActionButton) view.findViewById(R.id.lesson_description_action_favourite);
        toolsButton = (FloatingActionButton) view.findViewById(R.id.lesson_description_action_download);
        actionFakeButton = (FloatingActionButton) view.findViewById(R.id.lesson_description_action_fake_button);
        FloatingActionButton scheduleButton = (FloatingActionButton) view.findViewById(R.id.lesson_description_action_schedule);
        bookingButton = (Button) view.findViewById(R.id.lesson_description_booking_button);
        recordedDateLayout = (LinearLayout) view.findViewById(R.id.lesson_description_recorded_date_layout);
        favouriteIcon = (ImageView) view.findViewById(R.id.lesson_description_favourite_icon);
        membershipProposalButton = (Button) view.findViewById(R.id.lesson_description_membership_proposal_button);
        membershipProposalContainer = (LinearLayout) view.findViewById(R.id.lesson_description_membership_proposal_container);

        // Lets a tap anywhere outside the open action menu close it.
        actionButton.setClosedOnTouchOutside(true);

        instructorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opens the instructor page for the current lesson; the lesson is read at click
                // time, not when the listener is created.
                getServices().getFragmentService().pushFragment(InstructorFragment.class)
                        .setInstructorId(lesson.getInstructor());
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Each action handler repeats the same access check at click time, so the result
                // reflects the latest profile. A denied check shows a locked dialog, and each
                // action has its own message.
                if (getServices().getLessonService().isAccessedLesson(profile, lesson)) {
                    feedbackButtonClicked();

                } else {
                    getServices().getMessageService().showLockedByMembershipMessage(R.string.free_membership_dialog_title, R.string.free_membership_dialog_feedback_message);
                }
            }
        });

        bookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The booking button uses the same favourite toggle as the favourite action, so
                // booking and favouriting change the same flag on the lesson.
                if (getServices().getLessonService().isAccessedLesson(profile, lesson)) {
                    favouriteButtonClicked();
                } else {
                    getServices().getMessageService().showLockedByMembershipMessage(R.string.free_membership_dialog_title, R.string.free_membership_dialog_booking_message);
                }
            }
        });

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Unlike the other actions, a lesson that is already a favourite may be toggled
                // without access, so a user who lost access can still remove it.
                if (getServices().getLessonService().isAccessedLesson(profile, lesson)
                        || lesson.isFavorite()) {
                    favouriteButtonClicked();
                } else {
                    getServices().getMessageService().showLockedByMembershipMessage(R.string.free_membership_dialog_title, R.string.free_membership_dialog_favourite_message);
                }
            }
        });

        toolsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getServices().getLessonService().isAccessedLesson(profile, lesson)) {
                    toolsButtonClicked();
                } else {
                    getServices().getMessageService().showLockedByMembershipMessage(R.string.free_membership_dialog_title, R.string.free_membership_dialog_download_message);
                }
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getServices().getLessonService().isAccessedLesson(profile, lesson)) {
                    scheduleButtonClicked();
                } else {
                    getServices().getMessageService().showLockedByMembershipMessage(R.string.free_membership_dialog_title, R.string.free_membership_dialog_schedule_message);
                }
            }
        });

        membershipProposalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opens the subscription page only once the profile has loaded and it reports that
                // buying is possible; otherwise the tap does nothing.
                if (profile != null && profile.canBuy()) {
                    getServices().getFragmentService().pushFragment(SubscriptionFragment.class);
                }
            }
        });

        NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.lesson_description_scroll_view);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(final NestedScrollView v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
                // Live lessons hide the action menu in updateVisibilities, so scroll-driven
                // showing applies only to recordings. Scrolling up, for example from 300 to 250,
                // shows the menu at once without animation; scrolling down or an unchanged offset
                // hides it with animation.
                if (lesson.isRecording()) {
                    if (scrollY < oldScrollY) {
                        actionButton.showMenu(false);
                        actionFakeButton.show(false);
                    } else {
                        actionButton.hideMenu(true);
                        actionFakeButton.hide(true);
                    }
                }
            }
        });

        // The helper captures the lesson at this point, so it only sees a later change to the
        // lesson if the views are initialised again.
        schedulingHelper = new SchedulingHelper(getActivity(), getServices(), lesson);
    }

    @Override
    protected void fillLessonViews() {
        super.fillLessonViews();
        // Runs on every fill of the lesson views, including the rebuild after a configuration
        // change.
        update();
    }

    /**
     * The order matters: updateTimeDependentParts shows join or booking, and then
     * updateVisibilities can hide them again for history lessons.
     */
    private void update() {
        updateLessonDates();
        updateFavoriteUi();
        updateDownloadProgress();
        updateTools();
        updateTimeDependentParts();
        updateVisibilities();
    }

    private void updateLessonDates() {
        // A recording shows only its recorded date. A live lesson shows its start date and time in
        // the device's formats, and the recorded-date row is hidden.
        if (lesson.isRecording()) {
            recordedDate.setText(DateFormat.getMediumDateFormat(getContext()).format(lesson.getStartTime()));
            liveDate.setVisibility(View.GONE);
            liveTime.setVisibility(View.GONE);
        } else {
            liveDate.setText(DateFormat.getMediumDateFormat(getContext()).format(lesson.getStartTime()));
            liveTime.setText(DateFormat.getTimeFormat(getContext()).format(lesson.getStartTime()));
            recordedDateLayout.setVisibility(View.GONE);
        }
    }

    private void updateFavoriteUi() {
        if (lesson == null) {
            return;
        }

        // The booking button and the favourite action take their add or remove text from the
        // lesson's theme. For a favourite, the small icon is a heart on recordings and a schedule
        // icon on live lessons; a non-favourite has no icon.
        if (lesson.isFavorite()) {
            bookingButton.setText(lesson.getTheme().getFavoriteRemoveTextResId());
            favouriteButton.setLabelText(getString(lesson.getTheme().getFavoriteRemoveTextResId()));
            favouriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
            if (lesson.isRecording()) {
                favouriteIcon.setImageResource(R.drawable.ic_favorite_primary_24dp);
            } else {
                favouriteIcon.setImageResource(R.drawable.ic_schedule_primary_24dp);
            }
        } else {
            bookingButton.setText(lesson.getTheme().getFavoriteAddTextResId());
            favouriteButton.setLabelText(getString(lesson.getTheme().getFavoriteAddTextResId()));
            favouriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            favouriteIcon.setImageDrawable(null);
        }
    }

    private void updateDownloadProgress() {
        // Download progress exists only for recordings, and a null progress means no download is
        // running, so the tools button is left as updateTools set it.
        if (lesson == null || !lesson.isRecording()) {
            return;
        }

        Float progress = getServices().getLessonService().getDownloadProgress(lesson);
        if (progress == null) {
            return;
        }

        // While a download runs, the tools action becomes a cancel action, which matches the
        // downloading branch that toolsButtonClickedForRecording takes.
        toolsButton.setImageResource(R.drawable.ic_close_white_24dp);
        toolsButton.setLabelText(getString(R.string.lesson_card_cancel_downloading));
        updateProgressBar(progress);

    }

    private void updateProgressBar(float progress) {
        // Progress arrives as a fraction and is shown as a whole percent. For example 0.425
        // becomes 42.5 and is cut down to 42.
        float progressPercent = progress * 100;
        // Progress events can arrive while the fragment is paused; the ring is then left alone,
        // and the next update sets it again.
        if (this.isResumed()) {
            actionFakeButton.setProgress((int) progressPercent, true);
        }
    }

    private void updateTools() {
        if (lesson == null) {
            return;
        }

        // Only recordings have a download state. With no download running, the progress ring is
        // hidden and the action offers delete or download depending on whether the file is on the
        // device. A running download offers cancel.
        if (lesson.isRecording()) {
            if (getServices().getLessonService().getDownloadProgress(lesson) == null) {
                actionFakeButton.hideProgress();
                if (getServices().getLessonService().isDownloaded(lesson)) {
                    toolsButton.setImageResource(R.drawable.ic_delete_white_24dp);
                    toolsButton.setLabelText(getString(R.string.dialog_lesson_delete_recording_confirm_title));
                } else {
                    toolsButton.setImageResource(R.drawable.ic_file_download_white_24dp);
                    toolsButton.setLabelText(getString(R.string.lesson_card_download));
                }
            } else {
                toolsButton.setImageResource(R.drawable.ic_close_white_24dp);
                toolsButton.setLabelText(getString(R.string.lesson_card_cancel_downloading));
            }
        }
    }

    private void updateTimeDependentParts() {
        if (lesson == null) {
            return;
        }

        // A recording can always be joined. A live lesson becomes joinable according to the
        // lesson's own time check, which is why this part is refreshed on each update.
        if (lesson.isRecording() || lesson.canBeJoined(getContext())) {
            // A lesson that has become joinable since an earlier refresh gets its join button
            // back, unless the membership proposal stands in for both buttons.
            if (membershipProposalContainer.getVisibility() != View.VISIBLE) {
                joinButton.setVisibility(View.VISIBLE);
                bookingButton.setVisibility(View.GONE);
            }
            // The join button is styled and enabled even when hidden behind the membership
            // proposal, so it is ready if it is shown later.
            joinButton.setEnabled(true);
            joinButton.setBackgroundResource(lesson.getTheme().getButtonBackgroundResId());
            joinButton.setTextColor(Color.WHITE);
            joinButton.setText(lesson.getTheme().getJoinTextResId());
        } else {
            // A live lesson that cannot be joined yet shows booking instead of join.
            bookingButton.setVisibility(View.VISIBLE);
            joinButton.setVisibility(View.GONE);

        }
    }

    private void updateVisibilities() {
        if (lesson != null) {
            // The "special" label follows the lesson flag. History lessons and live lessons both
            // lose the floating action menu, which leaves it only for recordings that are not
            // history lessons.
            special.setVisibility(lesson.isSpecial() ? View.VISIBLE : View.GONE);
            hideHistoryLessonViews();

            if (!lesson.isRecording()) {
                actionButton.setVisibility(View.GONE);
                actionFakeButton.setVisibility(View.GONE);
            }

        }
    }

    private void hideHistoryLessonViews() {
        // A history lesson keeps its join button only if it is a recording whose archive exists.
        // Otherwise both buttons are hidden, and the page offers no action.
        if (lesson instanceof HistoryLesson) {
            actionButton.setVisibility(View.GONE);
            actionFakeButton.setVisibility(View.GONE);
            favouriteButton.setVisibility(View.GONE);

            if (!lesson.isRecording() || !lesson.isArchiveExist()) {
                joinButton.setVisibility(View.GONE);
                bookingButton.setVisibility(View.GONE);
            }
        }
    }

    private void favouriteButtonClicked() {
        toggleFavorite(lesson);
    }

    private void toggleFavorite(Lesson lesson) {
        // Toggles against the lesson's current flag, so two quick taps would both read the same
        // value; setFavorite disables the buttons to prevent that.
        setFavorite(lesson, !lesson.isFavorite()).error(getServices().getErrorService().defaultErrorHandler());
    }

    private Promise setFavorite(final Lesson lesson, boolean favorite) {
        // All three buttons that can change the favourite flag are disabled until the request
        // settles, and each path that follows enables them again.
        toolsButton.setEnabled(false);
        favouriteButton.setEnabled(false);
        bookingButton.setEnabled(false);

        return getServices().getLessonService().setFavorite(lesson, favorite).then(new Promise.Callback<Object>() {
            @Override
            public Object run(final Object result) {
                toolsButton.setEnabled(true);
                favouriteButton.setEnabled(true);
                bookingButton.setEnabled(true);

                // The lesson is updated by the service; the favourite views and tools are redrawn
                // only while the fragment is resumed, and the next fill catches up otherwise.
                if (isResumed()) {
                    updateFavoriteUi();
                    updateTools();
                }
                return result;
            }
        }).error(NetworkError.class, new Promise.Callback<NetworkError>() {
            @Override
            public Object run(final NetworkError error) throws Throwable {
                // Only an offline failure gets its own dialog. It is worded as a favourite for
                // recordings and as a booking for live lessons, and any other network error goes
                // to the later handlers.
                if (error.isOfflineError()) {
                    if (lesson.isRecording()) {
                        MessageDialogFactory.show(getContext(),
                                R.string.dialog_offline_favorite_title,
                                R.string.dialog_offline_favorite_content);
                    } else {
                        MessageDialogFactory.show(getContext(),
                                R.string.dialog_offline_booking_title,
                                R.string.dialog_offline_booking_content);
                    }
                }

                // Returns a rejected promise so the chain stays failed for the handler attached
                // after it, which enables the buttons again.
                return Promise.reject(error);
            }
        }).error(new Promise.Callback<Object>() {
            @Override
            public Object run(final Object error) throws Throwable {
                // Runs for any failure, including a network error passed on from the handler
                // above, so the buttons are never left disabled after an error.
                toolsButton.setEnabled(true);
                favouriteButton.setEnabled(true);
                bookingButton.setEnabled(true);
                return Promise.reject(error);
            }
        });
    }

    private void feedbackButtonClicked() {
        // Feedback needs a connection. Offline, a dialog is shown instead, and the action menu is
        // closed in both cases.
        if (getServices().getConnectivityService().isOnline()) {
            getServices().getFragmentService().pushFragment(FeedbackFragment.class)
                    .setLessonId(lesson.getId());
        } else {
            MessageDialogFactory.show(getContext(),
                    R.string.dialog_offline_feedback_title,
                    R.string.dialog_offline_feedback_content);
        }
        actionButton.close(false);
    }

    private void toolsButtonClicked() {
        // Recordings use the tools action for their download state. For live lessons the same
        // button removes the favourite.
        if (lesson.isRecording()) {
            toolsButtonClickedForRecording();
        } else {
            toolsButtonClickedForLiveLesson();
        }
    }

    private void toolsButtonClickedForRecording() {
        boolean isDownloaded = getServices().getLessonService().isDownloaded(lesson);
        boolean isDownloading = getServices().getLessonService().getDownloadProgress(lesson) != null;

        // A finished download is checked first, so a downloaded recording is offered for deletion
        // even if a progress value is still reported.
        if (isDownloaded) {
            deleteDownloadedRecording();
        } else if (isDownloading) {
            cancelDownload();
        } else {
            downloadRecording();
        }
    }

    private void deleteDownloadedRecording() {
        // Deletion waits for the user to confirm. The tools button is redrawn only after a
        // positive answer, so it offers download again.
        QuestionDialogFactory.show(
                getContext(),
                R.string.dialog_lesson_delete_recording_confirm_title,
                R.string.dialog_lesson_delete_recording_confirm_content,
                R.string.common_remove)
                .then(new Promise.Callback<Boolean>() {
                    @Override
                    public Object run(final Boolean result) throws Throwable {
                        if (result) {
                            getServices().getLessonService().deleteDownload(lesson);
                            updateTools();
                        }
                        return null;
                    }
                });
    }

    private void cancelDownload() {
        // Cancelling uses the same service call as deletion, and the tools button is reset right
        // away rather than waiting for the cancelled event.
        getServices().getLessonService().deleteDownload(lesson);
        updateTools();
    }

    private void downloadRecording() {
        if (getServices().getConnectivityService().isOnline()) {
            getServices().getLessonService().getLessonDownloadLink(lesson)
                    .then(new Promise.Callback<DownloadInfo>() {
                        @Override
                        public Object run(final DownloadInfo downloadInfo) throws Throwable {
                            // The fetched link replaces the lesson's archive URL only when it is
                            // non-empty. Otherwise the download uses the URL the lesson already
                            // holds.
                            if (downloadInfo != null && downloadInfo.getUrl() != null && !downloadInfo.getUrl().isEmpty()) {
                                lesson.setArchiveUrl(downloadInfo.getUrl());
                            }
                            return getServices().getLessonService().download(lesson);
                        }
                    })
                    .then(new Promise.Callback<LessonService.DownloadResult>() {
                        @Override
                        public Object run(final LessonService.DownloadResult downloadResult) throws Throwable {
                            // Only two results are handled here. Reaching the download limit shows
                            // a dialog that formats the configured limit into its text; for a
                            // limit of 5, that number goes into the message. Progress is refreshed
                            // after either result.
                            if (downloadResult == LessonService.DownloadResult.DownloadStarted) {
                                updateFavoriteUi();
                            } else if (downloadResult == LessonService.DownloadResult.DownloadLimitReached) {
                                int limit = getResources().getInteger(R.integer.config_recording_download_limit);
                                MessageDialogFactory.show(
                                        getContext(),
                                        R.string.dialog_offline_class_limit_title,
                                        String.format(getString(R.string.dialog_offline_class_limit_content_format), limit));
                            }
                            updateDownloadProgress();
                            return null;
                        }
                    })
                    .error(getServices().getErrorService().defaultErrorHandler());
        } else {
            MessageDialogFactory.show(
                    getContext(),
                    R.string.dialog_offline_download_title,
                    R.string.dialog_offline_download_content);
        }
    }

    private void toolsButtonClickedForLiveLesson() {
        removeFromFavorites();
    }

    private void removeFromFavorites() {
        // setFavorite already enables the buttons and redraws while resumed; this callback redraws
        // again without checking that the fragment is resumed.
        setFavorite(lesson, false).then(new Promise.Callback<Object>() {
            @Override
            public Object run(final Object result) throws Throwable {
                updateFavoriteUi();
                updateTools();
                return null;
            }
        });
    }

    private void scheduleButtonClicked() {
        // The menu is closed before the pickers open, so it does not sit open behind them.
        actionButton.close(false);
        schedulingHelper.showDateTimePickers();
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base teardown so no download event reaches a fragment that is
        // being destroyed.
        downloadEventListener.unregister();
        super.onDestroy();
    }

    @Override
    public void setLesson(final Lesson lesson) {
        // Only stores the lesson; the views take it up on the next fill.
        this.lesson = lesson;
    }

    @Override
    public Action getAction() {
        // Builds a schema.org view action named after the lesson, using the uri inherited from the
        // base class.
        return Action.newAction(
                "http://schema.org/ViewAction",
                lesson.getName(),
                uri);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_lesson_description;
    }

    @Override
    protected boolean shouldReloadViewOnConfigurationChange() {
        return true;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return true;
    }

    /**
     * Static, so it does not hold the fragment itself; the fragment is reached only through the
     * weak reference in its base class.
     */
    public static class DownloadEventListener extends WeakEventListener<LessonDescriptionFragment> {
        public DownloadEventListener(final LessonDescriptionFragment target) {
            super(target, EventBus.getDefault());
        }

        /**
         * The EventBus calls methods named onEvent by their parameter type. Progress events
         * refresh only the progress of the lesson with the matching id.
         */
        public void onEvent(LessonDownloadProgressEvent e) {
            LessonDescriptionFragment target = getStrongReference();
            if (target != null) {
                // Ids are compared as primitives. Events for other lessons are ignored, because
                // the bus delivers every download event to each registered listener.
                if (target.lesson.getId() == e.getId()) {
                    target.updateDownloadProgress();
                }
            }
        }

        /**
         * Cancel, error and success all end a download, so each one redraws the tools button
         * through the same id-checked helper.
         */
        public void onEvent(LessonDownloadCancelledEvent e) {
            updateTools(e.getId());
        }

        public void onEvent(LessonDownloadErrorEvent e) {
            updateTools(e.getId());
        }

        public void onEvent(LessonDownloadSuccessEvent e) {
            updateTools(e.getId());
        }

        private void updateTools(long id) {
            // Returns null once the fragment has been collected, and the event is then dropped.
            LessonDescriptionFragment target = getStrongReference();
            if (target != null) {
                if (target.lesson.getId() == id) {
                    target.updateTools();
                }
            }
        }
    }
}
