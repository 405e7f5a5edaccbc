package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;

import com.lorbelix.lorbelix_android.R;

/**
 * Main page that holds one lesson list, made by the subclass.
 */
public abstract class LessonsMainPageFragment extends MainPageFragment {

    /**
     * Called only when the container holds no list yet.
     */
    protected abstract LessonsFragment createContentFragment();

    @Override
    protected int getLayout() {
        return R.layout.fragment_lessons_main_page;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);
        // A list restored with the page is kept.
        if (getChildFragmentManager().findFragmentById(R.id.lessons_main_page_content) == null) {
            // commitAllowingStateLoss does not throw after state is saved, but then the list may
            // be missing from the saved state.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.lessons_main_page_content, createContentFragment())
                    .commitAllowingStateLoss();
        }
    }
}
