/*
 * Runs the onboarding flow as a three-page pager of goal, experience and info pages, with Next and
 * Skip buttons. Each button first notifies the page currently shown and then moves one page
 * forward, stopping at the last page. Next lets that page store its selection; Skip lets it record
 * a skip event. Selecting a page fires that page's tracking event. On the final page both buttons
 * are hidden, and that page offers sign up and sign in instead.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;
import com.lorbelix.lorbelix_android.R;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFragment extends BaseFragment {
    /**
     * Positions match the order in which OnboardingPagerAdapter adds its pages; reordering the
     * pages requires changing these values too.
     */
    private static final int ONBOARDING_GOAL_PAGE = 0;
    private static final int ONBOARDING_EXPERIENCE_PAGE = 1;
    private static final int ONBOARDING_INFO_PAGE = 2;

    private OnboardingPagerAdapter adapter;
    private ViewPager pager;

    @Override
    protected int getLayout() {
        return R.layout.fragment_onboarding;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }

    @Override
    protected boolean shouldReloadViewOnConfigurationChange() {
        return true;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        final ImageView next = (ImageView) view.findViewById(R.id.onboarding_next);
        final Button skip = (Button) view.findViewById(R.id.onboarding_skip);

        pager = (ViewPager) view.findViewById(R.id.onboarding_pager);
        adapter = new OnboardingPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        PageIndicatorView pagerIndicator = (PageIndicatorView) view.findViewById(R.id.onboarding_pager_indicator);

        // Keeps every page instantiated offscreen, so each page fragment stays attached and can be
        // found by tag when the buttons act on it.
        pager.setOffscreenPageLimit(adapter.getCount());

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With three pages, end is 2: both buttons are hidden on page 2 and shown on pages
                // 0 and 1.
                int end = adapter.getCount() - 1;
                next.setVisibility((position == end) ? View.GONE : View.VISIBLE);
                skip.setVisibility((position == end) ? View.GONE : View.VISIBLE);

                // ViewPager calls onPageSelected only on a change, so this listener does not send
                // the goal event when page 0 is first shown.
                switch (position) {
                    case ONBOARDING_GOAL_PAGE:
                        getServices().getTrackingService().trackOnboardingGoal();
                        break;
                    case ONBOARDING_EXPERIENCE_PAGE:
                        getServices().getTrackingService().trackOnboardingExperience();
                        break;
                    case ONBOARDING_INFO_PAGE:
                        getServices().getTrackingService().trackOnboardingSummary();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>,
                // so this finds the fragment at the current position; the result is null if that
                // page has not been added.
                OnboardingActions onboardingFragment = (OnboardingActions) getChildFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.onboarding_pager + ":"
                                + pager.getCurrentItem());

                if(onboardingFragment != null) onboardingFragment.onNextClicked();
                // Advances even when no page fragment was found, so the store step may be skipped
                // but the move never is.
                moveToNextPage();
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnboardingActions onboardingFragment = (OnboardingActions) getChildFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.onboarding_pager + ":"
                                + pager.getCurrentItem());
                if(onboardingFragment != null) onboardingFragment.onSkipClicked();
                moveToNextPage();
            }
        });
    }

    private void moveToNextPage(){
        // On the last page nextItem equals getCount, so nothing happens; the buttons are hidden
        // there anyway.
        int nextItem = pager.getCurrentItem() + 1;

        if(nextItem < adapter.getCount()) {
            pager.setCurrentItem(nextItem);
        }
    }

    /**
     * The cast assumes the parent is a StartupFragment; the info page reaches the startup flow
     * through this method.
     */
    protected StartupFragment getStartupFragment() {
        return (StartupFragment) getParentFragment();
    }

    public class OnboardingPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page instances are created once with the adapter, and getItem hands back the same object
         * for a position on every call.
         */
        List<OnboardingActions> list;

        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
            list = new ArrayList<>();
            list.add(new OnboardingGoalFragment());
            list.add(new OnboardingExperienceFragment());
            list.add(new OnboardingInfoFragment());
        }

        @Override
        public Fragment getItem(int pageNumber) {
            return (Fragment) list.get(pageNumber);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }

}
