/*
 * Main-page entry for recordings: it supplies the drawer icon and title resources and creates a
 * RecordingsFragment as its content.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.R;

public class RecordingsMainPageFragment extends LessonsMainPageFragment {

    @Override
    protected int getIconResId() {
        return R.drawable.main_drawer_icon_recordings;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.main_recordings_title;
    }

    @Override
    protected LessonsFragment createContentFragment() {
        return new RecordingsFragment();
    }
}
