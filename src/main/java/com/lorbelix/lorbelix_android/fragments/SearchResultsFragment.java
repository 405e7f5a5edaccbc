/*
 * Feeds the tabbed lesson list the lesson service's live lessons and recordings, which the search
 * query then narrows through setFilter.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.Promise;

/**
 * A tabbed lesson list filtered by a search query.
 */
public class SearchResultsFragment extends TabbedLessonsFragment {
    @Override
    public Promise getLiveLessons() {
        return getServices().getLessonService().getLiveLessons();
    }

    @Override
    public Promise getRecordings() {
        return getServices().getLessonService().getRecordings();
    }

    @Override
    protected boolean isFullscreenFragment() {
        return false;
    }
}
