package com.lorbelix.lorbelix_android.events;

/**
 * Carries the number of lessons that pass the current filter.
 */
public class LessonFilterResultCountEvent {
    /**
     * Zero when no lesson passes the filter.
     */
    private final int lessonCount;

    public LessonFilterResultCountEvent(int lessonCount) {
        this.lessonCount = lessonCount;
    }

    public int getLessonCount() {
        return lessonCount;
    }
}
