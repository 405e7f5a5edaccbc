/*
 * Shows two pager tabs, live lessons and recordings, whose children share one LessonFilter. The
 * filter survives recreation as JSON in saved state, is given to each tab when the adapter creates
 * it, and setFilter pushes it to tabs that already exist. Subclasses supply getLiveLessons and
 * getRecordings.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.lorbelix.lorbelix_android.LessonFilter;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.utils.CustomFontHelper;
import com.lorbelix.lorbelix_android.views.android.ViewPager;

public abstract class TabbedLessonsFragment extends BaseFragment {

    private static final String BUNDLE_KEY_FILTER = "filter";
    private Adapter adapter;
    private LessonFilter filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter is restored only if setFilter has not already set one before onCreate.
        if (savedInstanceState != null && filter == null) {
            filter = Utils.fromJson(savedInstanceState.getString(BUNDLE_KEY_FILTER), LessonFilter.class);
        }
        // Using the child fragment manager nests the tab fragments inside this one.
        adapter = new Adapter(getChildFragmentManager());
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.tabbed_lessons_view_pager);
        viewPager.setAdapter(adapter);
        // With two tabs, a limit of 2 keeps both pages alive while either is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setSwipeEnabled(true);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabbed_lessons_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager, so the tab views already exist to restyle.
        changeTabsFont(tabLayout);
    }

    private void changeTabsFont(TabLayout tabLayout) {
        // The first child of the TabLayout holds one view per tab, and each TextView found inside
        // a tab gets the custom font.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    CustomFontHelper.setCustomFont((TextView) tabViewChild, "fonts/WhitneySSm-Medium-Bas.otf", getActivity());
                }
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_tabbed_lesson;
    }

    public abstract Promise getLiveLessons();

    public abstract Promise getRecordings();


    public void setFilter(LessonFilter filter) {
        this.filter = filter;
        // Before onCreate the adapter is null and the filter is only stored, and getItem applies
        // it when it creates each tab; each child is cast to LessonsFragment.
        if (adapter != null && getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment != null) {
                    ((LessonsFragment) fragment).setFilter(filter);
                }
            }
        }
    }

    private class Adapter extends FragmentPagerAdapter {

        /**
         * Title order matches the getItem positions, and the array length fixes the page count at
         * two.
         */
        private int[] tabTitles = new int[]{
                R.string.main_live_lessons_title,
                R.string.main_recordings_title,
        };

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 leave the fragment null; getCount keeps the pager
            // within those two.
            LessonsFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new LiveLessonsTabFragment();
                    break;
                case 1:
                    fragment = new RecordingsTabFragment();
                    break;
            }
            if (fragment != null) {
                fragment.setFilter(filter);
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getContext().getString(tabTitles[position]);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (filter != null) {
            outState.putString(BUNDLE_KEY_FILTER, Utils.toJson(filter));
        }
    }
}
