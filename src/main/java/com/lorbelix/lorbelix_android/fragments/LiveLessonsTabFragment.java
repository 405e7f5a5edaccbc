/*
 * Live lessons list shown as a tab. It takes its lessons promise from the parent
 * TabbedLessonsFragment and reports itself as not fullscreen.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.Promise;

public class LiveLessonsTabFragment extends LiveLessonsFragment {
    @Override
    protected Promise getLessons() {
        // The cast requires this fragment to be a child of TabbedLessonsFragment.
        return ((TabbedLessonsFragment) getParentFragment()).getLiveLessons();
    }

    @Override
    protected boolean isFullscreenFragment() {
        return false;
    }
}
