/*
 * Shows one lesson as a two-sided card. The front shows name, instructor, duration, level,
 * language, date and time, and the back shows type titles, the description and action controls.
 * setServices must come before setLesson, since setLesson, the click listeners and the profile
 * load all go through services. setLesson fills both faces, builds a scheduling helper and
 * requests the profile; when that promise resolves, the action button and ribbon are refreshed
 * from the stored profile and lesson. flipCard retargets one pair of animators between the faces,
 * and a listener on the outgoing animation swaps visibility and the mIsBackVisible flag.
 */
package com.lorbelix.lorbelix_android.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.dialogs.MessageDialogFactory;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.fragments.SubscriptionFragment;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.utils.LessonAttender;
import com.lorbelix.lorbelix_android.utils.ResourceSelectionHelper;
import com.lorbelix.lorbelix_android.utils.SchedulingHelper;

public class RecommendationCardView extends FrameLayout {

    /**
     * The two faces are found once in init; every later child lookup is scoped to one of them, and
     * the flip animators are retargeted between them.
     */
    private View front;
    private View back;
    private ImageView instructorImage;
    private ImageView lessonTypeImage;
    private ImageView triangleImage;
    private TextView lessonName;
    private TextView lessonDate;
    private TextView lessonTime;
    private TextView lessonDescription;
    private TextView lessonTypeTitle;
    private TextView lessonSubTypeTitle;
    private TextView instructorName;
    private TextView lessonDuration;
    private TextView lessonLevel;
    private TextView lessonLanguage;
    private TextView ribbonText;
    private Button detailsButton;
    private TextView actionText;
    private ImageView actionPlayImage;
    private LinearLayout actionButton;
    private ImageView scheduleButton;
    /**
     * Null until setServices is called; nothing here checks for that.
     */
    private Services services;
    private Lesson lesson;
    /**
     * Stays null until getProfile resolves with a non-null profile; a later null result keeps the
     * previous one.
     */
    private Profile profile;
    /**
     * Rebuilt for the current lesson on each setLesson call and used only by the schedule button.
     */
    private SchedulingHelper schedulingHelper;

    private AnimatorSet mOutAnimation;
    private AnimatorSet mInAnimation;
    /**
     * Flipped when the outgoing animation starts, not when flipCard is called, so it tells which
     * face the last started flip revealed.
     */
    boolean mIsBackVisible = false;
    /**
     * The constructor's context, used for strings, animators, date-independent checks like
     * canBeJoined, and the scheduling helper.
     */
    private Context context;

    public RecommendationCardView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RecommendationCardView(Context context, AttributeSet attrs) {super(context, attrs);
        this.context = context;
        init();
    }

    public RecommendationCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * The layout must be inflated and every child found before listeners are attached and camera
     * distance is set, because those steps use the fields filled here.
     */
    private void init() {
        inflate(getContext(), R.layout.recommendation_card, this);
        front = findViewById(R.id.recommendation_card_front);
        back = findViewById(R.id.recommendation_card_back);
        instructorImage = (ImageView) front.findViewById(R.id.recommendation_card_front_instructor_image);
        lessonTypeImage = (ImageView) front.findViewById(R.id.recommendation_card_front_type);
        triangleImage = (ImageView) front.findViewById(R.id.recommendation_card_front_triangle);
        lessonName = (TextView) front.findViewById(R.id.recommendation_card_front_lesson_name);
        instructorName = (TextView) front.findViewById(R.id.recommendation_card_front_instructor);
        lessonDuration = (TextView) front.findViewById(R.id.recommendation_card_front_duration);
        lessonLevel = (TextView) front.findViewById(R.id.recommendation_card_front_level);
        lessonLanguage = (TextView) front.findViewById(R.id.recommendation_card_front_language);
        lessonDate = (TextView) front.findViewById(R.id.recommendation_card_front_date);
        lessonTime = (TextView) front.findViewById(R.id.recommendation_card_front_time);
        ribbonText = (TextView) front.findViewById(R.id.recommendation_card_front_ribbon_text);

        scheduleButton = (ImageView) back.findViewById(R.id.recommendation_card_back_schedule);
        lessonTypeTitle = (TextView) back.findViewById(R.id.recommendation_card_back_lesson_type);
        lessonSubTypeTitle = (TextView) back.findViewById(R.id.recommendation_card_back_lesson_subtype);
        lessonDescription = (TextView) back.findViewById(R.id.recommendation_card_back_description);
        detailsButton = (Button) back.findViewById(R.id.recommendation_card_back_button_details);
        actionButton = (LinearLayout) back.findViewById(R.id.recommendation_card_back_button_action);
        actionPlayImage = (ImageView) back.findViewById(R.id.recommendation_card_back_action_image);
        actionText = (TextView) back.findViewById(R.id.recommendation_card_back_action_text);

        initListeners();
        loadAnimations();
        changeCameraDistance();
    }

    /**
     * Each listener reads services, lesson and schedulingHelper when clicked, not when attached,
     * so it sees whatever setServices and setLesson stored later.
     */
    private void initListeners() {
        detailsButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                services.getFragmentService().pushFragment(LessonDescriptionFragment.class)
                        .setLesson(lesson);
            }
        });

        actionButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                onActionClick();
            }
        });

        scheduleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                schedulingHelper.showDateTimePickers();
            }
        });
    }

    /**
     * Three outcomes: accessible and (recording or joinable) plays or joins, accessible otherwise
     * toggles booking, not accessible opens the subscription page. For example, an accessible live
     * lesson that cannot be joined yet is booked or unbooked.
     */
    private void onActionClick() {
        if (services.getLessonService().isAccessedLesson(profile, lesson)) {
            boolean mustPlayLesson = lesson.isRecording() || lesson.canBeJoined(context);

            if (mustPlayLesson) {
                playOrJoinLesson();
            } else {
                bookLesson();
            }
        } else {
            openSubscriptionPage();
        }
    }

    /**
     * Fetches the profile again rather than using the profile field, and sends any failure to the
     * default error handler.
     */
    private void playOrJoinLesson() {
        services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) {
                LessonAttender.attendLesson(getContext(), services, profile, lesson);

                return null;
            }
        }).error(services.getErrorService().defaultErrorHandler());
    }

    private void bookLesson() {
        toggleBooking(lesson);
    }

    /**
     * Requests the opposite of the current flag, so a lesson with isFavorite true is sent false
     * and is unbooked.
     */
    private void toggleBooking(final Lesson lesson) {
        setFavorite(lesson, !lesson.isFavorite())
                .error(services.getErrorService().defaultErrorHandler());
    }

    /**
     * The button is disabled for the whole request so repeated taps cannot send overlapping
     * updates. On success it is re-enabled and its label refreshed. On a network failure an
     * offline dialog is shown for live lessons only, then the error is rejected again so the
     * generic handler below still re-enables the button and passes the error on to the caller.
     */
    private Promise setFavorite(final Lesson lesson, boolean toggle) {
        actionButton.setEnabled(false);
        return services.getLessonService().setFavorite(lesson, toggle).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object payload) {
                actionButton.setEnabled(true);
                updateActionButton();
                return payload;
            }
        }).error(NetworkError.class, new Promise.Callback<NetworkError>() {
            @Override
            public Object run(final NetworkError payload) throws Throwable {
                if (payload.isOfflineError() && !lesson.isRecording()) {
                    MessageDialogFactory.show(getContext(), R.string.dialog_offline_booking_title, R.string.dialog_offline_booking_content);
                }
                return Promise.reject(payload);
            }
        }).error(new Promise.Callback() {
            @Override
            public Object run(Object payload) throws Throwable {
                actionButton.setEnabled(true);
                return Promise.reject(payload);
            }
        });
    }

    /**
     * Does nothing until the profile has loaded, and also nothing when that profile cannot buy.
     */
    private void openSubscriptionPage() {
        if (profile != null) {
            if (profile.canBuy()) {
                services.getFragmentService().pushFragment(SubscriptionFragment.class);
            }
        }

    }

    /**
     * With the front showing, the out animation runs on the front and the in animation on the
     * back; with the back showing, the roles are reversed. Both are started together.
     */
    public void flipCard() {
        if (!mIsBackVisible) {
            mOutAnimation.setTarget(front);
            mInAnimation.setTarget(back);
        } else {
            mOutAnimation.setTarget(back);
            mInAnimation.setTarget(front);
        }
        mOutAnimation.start();
        mInAnimation.start();
    }

    /**
     * Only the out animation has a listener, so all face switching and flag updates happen here.
     * At start the incoming face is made visible at alpha 0 and the flag flips; at end the
     * outgoing face is hidden.
     */
    private void loadAnimations() {
        mOutAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip_anim_out);
        mInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip_anim_in);

        mOutAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (!mIsBackVisible) {
                    back.setAlpha(0);
                    back.setVisibility(View.VISIBLE);
                    mIsBackVisible = true;
                    // Each time the back is revealed to a free member for a premium lesson, an
                    // unlock button view is tracked, so repeated flips track repeatedly.
                    if (profile != null && profile.getMembership() != null){
                        if (profile.getMembership().equals("free")) {
                            if (lesson.getAccess().equals("premium")) {
                                services.getTrackingService().trackUnlockButtonVisible();
                            }
                        }
                    }
                } else {
                    front.setAlpha(0);
                    front.setVisibility(View.VISIBLE);
                    mIsBackVisible = false;
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The flag was already flipped at start, so false here means the front has just
                // come in and the back must be hidden.
                if (!mIsBackVisible) {
                    back.setVisibility(View.INVISIBLE);
                } else {
                    front.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Scales the distance by screen density so the flip looks alike across screens; at density 2.0
     * this gives 16000. A larger camera distance reduces perspective distortion while rotating.
     */
    private void changeCameraDistance() {
        int distance = 8000;
        float scale = getResources().getDisplayMetrics().density * distance;
        front.setCameraDistance(scale);
        back.setCameraDistance(scale);
    }

    /**
     * Recordings get the play icon and schedule button with no text. Accessible live lessons get a
     * text label: join when joinable, otherwise the theme's remove or add text by favorite state.
     * Inaccessible lessons get the unlock text.
     */
    private void updateActionButton() {
        if (services.getLessonService().isAccessedLesson(profile, lesson)) {
            if (lesson.isRecording()) {
                actionPlayImage.setVisibility(View.VISIBLE);
                scheduleButton.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.GONE);
            } else {
                scheduleButton.setVisibility(View.GONE);
                actionPlayImage.setVisibility(View.GONE);
                actionText.setVisibility(View.VISIBLE);
                if (lesson.canBeJoined(context)) {
                    actionText.setText(R.string.common_join);
                } else {
                    if (lesson.isFavorite()) {
                        actionText.setText(lesson.getTheme().getFavoriteRemoveTextResId());
                    } else {
                        actionText.setText(lesson.getTheme().getFavoriteAddTextResId());
                    }
                }
            }
        } else {
            actionPlayImage.setVisibility(View.GONE);
            scheduleButton.setVisibility(View.GONE);
            actionText.setText(R.string.recommendation_unlock_button);
            actionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getTypeStr must contain at least one underscore, since its first two parts become the back's
     * title and subtitle.
     */
    public void setLesson(final Lesson lesson) {
        this.lesson = lesson;

        String[] type = lesson.getTypeStr().split("_");
        String lessonTitle = Utils.capitalizeText(type[0]);
        String lessonSubtitle = Utils.capitalizeText(type[1]);

        services.getLessonService().getRecommendationLessonImage(lesson, instructorImage);
        String lessonLevel = context.getString(R.string.recommendation_card_level) + " " + lesson.getLevel();
        // Only the part of getType before the first hyphen picks the images; index 0 is the type
        // icon and index 1 the triangle.
        int lessonTypeImageResource[] = ResourceSelectionHelper.getLessonTypeImageResources(lesson.getType().split("-")[0]);

        this.lessonName.setText(lesson.getName());
        this.instructorName.setText(lesson.getInstructorName());
        this.lessonDuration.setText(String.format(context.getString(R.string.lesson_card_duration_format), lesson.getDurationMinutes()));
        this.lessonLevel.setText(lessonLevel);
        this.lessonLanguage.setText(ResourceSelectionHelper.getLessonLanguage(lesson.getLanguage()));
        this.lessonTypeImage.setImageResource(lessonTypeImageResource[0]);
        this.triangleImage.setImageResource(lessonTypeImageResource[1]);
        this.lessonTypeTitle.setText(lessonTitle);
        this.lessonSubTypeTitle.setText(lessonSubtitle);
        this.lessonDescription.setText(lesson.getDescription());
        // Recordings have no scheduled start, so both fields are cleared to avoid keeping a
        // previous lesson's date on a reused card.
        if (!lesson.isRecording()) {
            this.lessonDate.setText(DateFormat.getMediumDateFormat(getContext()).format(lesson.getStartTime()));
            this.lessonTime.setText(DateFormat.getTimeFormat(getContext()).format(lesson.getStartTime()));
        } else {
            this.lessonDate.setText("");
            this.lessonTime.setText("");
        }

        // The action button and ribbon depend on the profile, so they are refreshed only after the
        // profile request resolves.
        schedulingHelper = new SchedulingHelper(context, services, lesson);
        getProfile().then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object payload) throws Throwable {
                updateActionButton();
                updateRibbons();
                return null;
            }
        });
    }

    /**
     * Stores a non-null profile in the field and resolves with null; failures go to the default
     * error handler.
     */
    private Promise getProfile() {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile payload) throws Throwable {
                if (payload != null) {
                    profile = payload;
                }
                return null;
            }
        }).error(services.getErrorService().defaultErrorHandler());
    }

    public void updateRibbons() {
        // The free label is applied after the live label, so a live free lesson shows the free
        // label. The ribbon is hidden first, so a card reused for a lesson with neither label
        // shows none.
        ribbonText.setVisibility(View.GONE);
        if (!lesson.isRecording()) {
            ribbonText.setText(R.string.recommendation_card_live_label);
            ribbonText.setVisibility(View.VISIBLE);
        }

        if (profile != null) {
            if ("free".equals(profile.getMembership())) {
                // Both free and sample lessons get the free label for free members.
                if (lesson.getAccess().equals("free") || lesson.getAccess().equals("sample")) {
                    ribbonText.setText(R.string.recommendation_card_free_label);
                    ribbonText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Must be called before setLesson and before any button is tapped.
     */
    public void setServices(final Services services) { this.services = services; }

}
