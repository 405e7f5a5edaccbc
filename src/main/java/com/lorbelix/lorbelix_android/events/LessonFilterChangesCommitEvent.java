package com.lorbelix.lorbelix_android.events;

import com.lorbelix.lorbelix_android.LessonFilter;

/**
 * Posted when the changes to the lesson filter are to be applied.
 */
public class LessonFilterChangesCommitEvent {
    /**
     * The filter to apply, held by reference as passed, not copied.
     */
    private final LessonFilter filter;

    public LessonFilterChangesCommitEvent(LessonFilter filter) {
        this.filter = filter;
    }

    public LessonFilter getFilter() {
        return filter;
    }
}
