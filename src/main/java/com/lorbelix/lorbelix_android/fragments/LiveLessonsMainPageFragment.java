/*
 * Supplies the live lessons page of the main screen: it hosts a LiveLessonsFragment as content,
 * with the live classes drawer icon and the live lessons title.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.R;

public class LiveLessonsMainPageFragment extends LessonsMainPageFragment {
    @Override
    protected LessonsFragment createContentFragment() {
        return new LiveLessonsFragment();
    }

    @Override
    protected int getIconResId() {
        return R.drawable.main_drawer_icon_live_classes;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.main_live_lessons_title;
    }
}
