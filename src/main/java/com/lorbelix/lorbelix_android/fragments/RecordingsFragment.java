/*
 * Lesson list that loads recordings as its lessons and the free lessons as a second source, with
 * LessonListItemView rows.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.views.LessonListItemView;

public class RecordingsFragment extends LessonsFragment {

    public RecordingsFragment() {
        super(LessonListItemView.class, false, true);
    }

    @Override
    protected Promise getLessons() {
        return getServices().getLessonService().getRecordings();
    }

    @Override
    protected Promise getFreeLessons() {
        return getServices().getLessonService().getFreeLessons();
    }
}
