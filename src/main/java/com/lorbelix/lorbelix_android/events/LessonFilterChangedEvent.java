/*
 * Immutable wrapper that hands the changed LessonFilter to subscribers, holding the filter object
 * as given.
 */
package com.lorbelix.lorbelix_android.events;

import com.lorbelix.lorbelix_android.LessonFilter;

/**
 * Posted when the lesson filter has changed.
 */
public class LessonFilterChangedEvent {
    private final LessonFilter filter;

    public LessonFilterChangedEvent(LessonFilter filter) {
        this.filter = filter;
    }

    public LessonFilter getFilter() {
        return filter;
    }
}
