/*
 * Shows one lesson as a card with its name, duration, level and instructor image. Calls are meant
 * to be chained: setLesson fills the text fields, then setLessonService loads the image for that
 * stored lesson. Both return this.
 */
package com.lorbelix.lorbelix_android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.LessonService;

public class FreeLessonCardView extends FrameLayout {
    private Lesson lesson;
    private TextView name;
    private TextView duration;
    private TextView level;
    private ImageView instructorImg;

    public FreeLessonCardView(Context context) {
        super(context);
        init();
    }

    public FreeLessonCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FreeLessonCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        inflate(getContext(), R.layout.view_free_lesson_card, this);
        instructorImg = (ImageView) findViewById(R.id.view_free_lesson_instructor_image);
        name = (TextView) findViewById(R.id.view_free_lesson_name);
        duration = (TextView) findViewById(R.id.view_free_lesson_duration);
        level = (TextView) findViewById(R.id.view_free_lesson_level);
    }

    public FreeLessonCardView setLesson(Lesson lesson) {
        this.lesson = lesson;
        // The level label from resources is joined to the lesson's level with one space between
        // them.
        String levelString = getContext().getString(R.string.list_item_lesson_level) + " " + lesson.getLevel();
        name.setText(lesson.getName());
        // The format resource receives the lesson's duration in minutes as its only argument.
        duration.setText(String.format(getContext().getString(R.string.list_item_lesson_duration_format), lesson.getDurationMinutes()));
        level.setText(levelString);
        return this;
    }

    /**
     * Uses the lesson stored by setLesson, so setLesson must be called first. The service is not
     * kept.
     */
    public FreeLessonCardView setLessonService(LessonService lessonService) {
        lessonService.getLessonImage(lesson, instructorImg);
        return this;
    }
}
