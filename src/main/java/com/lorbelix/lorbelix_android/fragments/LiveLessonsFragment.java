package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.views.LessonListItemView;

/**
 * Lesson list that shows the live lessons, a separator per day.
 */
public class LiveLessonsFragment extends LessonsFragment {

    public LiveLessonsFragment() {
        // Live lessons are grouped by day, and there is no free-lessons row.
        super(LessonListItemView.class, true, false);
    }

    @Override
    protected Promise getLessons() {
        return getServices().getLessonService().getLiveLessons();
    }
}
