/*
 * Renders one lesson row in a list driven by LessonAdapter. The adapter calls bind with a lesson,
 * and the row fills its text, colours, join button, countdown and instructor image from it. The
 * bound lesson is kept in a field that the click listeners, the swipe methods and the free-ribbon
 * callback all read, so bind must run before any of them. The swipe methods colour the row and
 * decide whether it may be swiped. Rows are reused, so each branch in bind sets every view it
 * touches to a definite state.
 */
package com.lorbelix.lorbelix_android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;

import java.text.DateFormat;

public class LessonListItemView extends LessonAdapter.LessonListItemView {

    private final int ALERT_COLOR, PRIMARY_LIGHT_BACKGROUND_COLOR, LIGHT_GRAY_TEXT_COLOR;
    /**
     * Both formats come from the context, so times follow the device's 12- or 24-hour setting and
     * dates use the locale's medium format.
     */
    private final DateFormat TIME_FORMAT, DATE_FORMAT;
    private final View container;
    private final TextView lessonName, instructorName, duration, language, level, startTime, swipeText,
            timeStatus, joinButton, secondTime, date, ribbonText, freeMarkText;
    private final View startTimeSeparator, indicator, specialView;
    private final ImageView instructorImage, favoriteIcon, swipeIcon;
    /**
     * Holds the most recently bound lesson; the click listeners, swipe methods and profile
     * callback read it when they run.
     */
    private Lesson lesson;
    /**
     * Picks the ribbon or the small free mark in showFreeRibbon. It is read when the profile
     * callback runs.
     */
    private boolean stickyFreeLesson = false;

    public LessonListItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ALERT_COLOR = ContextCompat.getColor(context, R.color.alert_red);
        PRIMARY_LIGHT_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.background_primary_light);
        LIGHT_GRAY_TEXT_COLOR = ContextCompat.getColor(context, R.color.text_light_gray);
        TIME_FORMAT = android.text.format.DateFormat.getTimeFormat(getContext());
        DATE_FORMAT = android.text.format.DateFormat.getMediumDateFormat(getContext());
        container = findViewById(R.id.list_item_lesson_container);
        lessonName = findViewById(R.id.list_item_lesson_name);
        instructorName = findViewById(R.id.list_item_lesson_instructor);
        duration = findViewById(R.id.list_item_lesson_duration);
        language = findViewById(R.id.list_item_lesson_language);
        level = findViewById(R.id.list_item_lesson_level);
        startTime = findViewById(R.id.list_item_lesson_start_time);
        startTimeSeparator = findViewById(R.id.list_item_lesson_start_time_separator);
        instructorImage = findViewById(R.id.list_item_lesson_instructor_image);
        swipeText = findViewById(R.id.list_item_lesson_swipe_text);
        swipeIcon = findViewById(R.id.list_item_lesson_swipe_icon);
        favoriteIcon = findViewById(R.id.list_item_lesson_favourite_icon);
        indicator = findViewById(R.id.list_item_status_indicator);
        timeStatus = findViewById(R.id.list_item_lesson_time_status);
        joinButton = findViewById(R.id.list_item_join_button);
        specialView = findViewById(R.id.list_item_join_special);
        secondTime = findViewById(R.id.list_item_lesson_second_time);
        date = findViewById(R.id.list_item_lesson__date);
        ribbonText = findViewById(R.id.list_item_lesson_ribbon_text);
        freeMarkText = findViewById(R.id.list_item_lesson_free_mark);

        // The stored free-lesson counter goes up on every row tap, before the lesson is reported,
        // whatever the lesson's access.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServices().getPreferenceService().incrementFreeLessonCounter();
                getEventListener().onLessonClicked(lesson);
            }
        });
        // bind only shows this button for joinable lessons; it reports the same bound lesson as
        // the row tap.
        joinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getEventListener().onLessonJoinButtonClicked(lesson);
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item_lesson;
    }

    @Override
    public void bind(final Lesson lesson, boolean showCountdown) {
        this.lesson = lesson;
        final String startTimeValue = TIME_FORMAT.format(lesson.getStartTime());
        final String levelValue = getString(R.string.list_item_lesson_level) + " " + lesson.getLevel();

        lessonName.setText(lesson.getName());
        duration.setText(String.format(getContext().getString(R.string.list_item_lesson_duration_format), lesson.getDurationMinutes()));
        language.setText(lesson.getLanguage());
        level.setText(levelValue);
        startTime.setText(startTimeValue);
        // For recordings the start time and its separator are hidden. For other lessons both are
        // set visible again, since a reused row may have hidden them.
        startTime.setVisibility(lesson.isRecording() ? View.GONE : View.VISIBLE);
        startTimeSeparator.setVisibility(lesson.isRecording() ? View.GONE : View.VISIBLE);
        instructorName.setText(lesson.getInstructorName());
        // A default colour for the status text. The branches below set it to the theme colour when
        // live or to light gray for a countdown, and leave it when the text is cleared.
        timeStatus.setTextColor(lesson.getTheme().getMainColor(getContext()));
        specialView.setVisibility(lesson.isSpecial() ? View.VISIBLE : View.GONE);

        if (lesson.isFavorite()) {
            favoriteIcon.setImageResource(lesson.getTheme().getFavoriteIconLargeResId());
            indicator.setBackgroundColor(lesson.getTheme().getMainColor(getContext()));
        } else {
            favoriteIcon.setImageDrawable(null);
            // A transparent colour clears the indicator left by a favorite lesson shown earlier in
            // this row.
            indicator.setBackgroundColor(Color.TRANSPARENT);
        }

        // Joinable lessons get the light background, the join button and the live-now text. Other
        // lessons get the normal background and either a countdown or an empty status.
        if (lesson.canBeJoined(getContext())) {
            container.setBackgroundColor(PRIMARY_LIGHT_BACKGROUND_COLOR);
            joinButton.setVisibility(View.VISIBLE);
            timeStatus.setText(R.string.list_item_lesson_live_now);
            timeStatus.setTextColor(lesson.getTheme().getMainColor(getContext()));
        } else {
            container.setBackgroundResource(R.drawable.list_item_background);
            joinButton.setVisibility(View.GONE);
            if (showCountdown) {
                long time = lesson.getTimeToLesson();
                // Turns the milliseconds until the start into text, choosing among the minute,
                // hour and day plural resources.
                timeStatus.setText(Utils.millisToCountdownString(getContext(), time, R.plurals.lesson_start_minutes, R.plurals.lesson_start_hours, R.plurals.lesson_start_days));
                timeStatus.setTextColor(LIGHT_GRAY_TEXT_COLOR);
            } else {
                timeStatus.setText("");
            }
        }

        // These are always filled but only shown after showRecommendationTimeDate(true).
        secondTime.setText(startTimeValue);
        date.setText(DATE_FORMAT.format(lesson.getStartTime()));
        // The ribbon update waits on the profile promise, so it can land after bind returns.
        checkAndShowFreeRibbons();
        getServices().getLessonService().getLessonImage(lesson, instructorImage);
    }

    private void checkAndShowFreeRibbons() {
        // A free membership viewing a lesson with free or sample access gets a marker. Every other
        // combination hides both markers, which clears what a reused row showed. Failures go to
        // the shared default error handler.
        getServices().getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) throws Throwable {
                if (profile.getMembership().equals("free") && (lesson.getAccess().equals("free") || lesson.getAccess().equals("sample"))) {
                    showFreeRibbon();
                } else {
                    ribbonText.setVisibility(View.GONE);
                    freeMarkText.setVisibility(View.GONE);
                }
                return null;
            }
        }).error(getServices().getErrorService().defaultErrorHandler());
    }

    /**
     * Keeps one of the two markers visible: the ribbon text for a sticky free lesson, otherwise
     * the smaller free mark.
     */
    private void showFreeRibbon() {
        if (stickyFreeLesson) {
            ribbonText.setVisibility(View.VISIBLE);
            freeMarkText.setVisibility(View.GONE);
        } else {
            ribbonText.setVisibility(View.GONE);
            freeMarkText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is redrawn here; the value takes effect the next time the profile callback runs
     * after a bind.
     */
    public void setStickyFreeLesson(boolean stickyFreeLesson) {
        this.stickyFreeLesson = stickyFreeLesson;
    }


    /**
     * Colours the row itself, behind the container returned by getSwipeableContainerView, by
     * blending from white toward a target colour by position. Favorites use the alert red and the
     * theme's remove text. Other lessons use the theme colour and the add text.
     */
    @Override
    public void setSwipePosition(float position) {
        int swipeBackgroundColor, textId;
        if (lesson.isFavorite()) {
            swipeBackgroundColor = ALERT_COLOR;
            textId = lesson.getTheme().getFavoriteRemoveTextResId();
        } else {
            swipeBackgroundColor = lesson.getTheme().getMainColor(getContext());
            textId = lesson.getTheme().getFavoriteAddTextResId();
        }
        int color = Utils.interpolateColor(Color.WHITE, swipeBackgroundColor, position);
        swipeIcon.setImageResource(lesson.getTheme().getFavoriteIconResId());
        setBackgroundColor(color);
        swipeText.setText(textId);
    }

    @Override
    public void showRecommendationTimeDate(boolean visible) {
        secondTime.setVisibility(visible ? View.VISIBLE : View.GONE);
        date.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getSwipeableContainerView() {
        return container;
    }

    /**
     * Recordings can always be swiped; other lessons only while progress is zero or less. For
     * example, progress 0 allows a swipe and progress 30 does not.
     */
    @Override
    public boolean isSwipeEnabled() {
        return lesson.isRecording() || lesson.getProgress() <= 0;
    }
}
