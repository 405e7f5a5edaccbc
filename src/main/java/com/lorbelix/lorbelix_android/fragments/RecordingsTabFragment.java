/*
 * Recordings list inside a tabbed parent: it takes its lessons from the parent
 * TabbedLessonsFragment and is not full-screen.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.Promise;

public class RecordingsTabFragment extends RecordingsFragment {

    @Override
    protected Promise getLessons() {
        return ((TabbedLessonsFragment) getParentFragment()).getRecordings();
    }

    @Override
    protected boolean isFullscreenFragment() {
        return false;
    }
}
