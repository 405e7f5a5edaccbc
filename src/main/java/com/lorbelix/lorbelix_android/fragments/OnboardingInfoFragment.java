/*
 * Final onboarding page, showing a message chosen from the experience picked on the previous page.
 * Its sign-up and sign-in buttons each push the matching screen onto the startup flow. Its
 * OnboardingActions members return empty or zero values, so the base setup builds no list. The
 * message is refreshed on resume and whenever the pager makes the page visible, because the pager
 * keeps this page alive while the experience changes.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import java.util.ArrayList;
import java.util.List;

public class OnboardingInfoFragment extends OnboardingBaseFragment {

    private TextView goals;
    private boolean reloadGoalText = false;

    @Override
    protected int getLayout() {
        return R.layout.fragment_onboarding_info;
    }

    /**
     * Does not call the base configureView, so the base title and selector are never set up for
     * this layout.
     */
    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        goals = (TextView) view.findViewById(R.id.onboarding_info_goals);

        ((Button) view.findViewById(R.id.onboarding_info_sign_up)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSignUp();
                    }
                });

        ((Button) view.findViewById(R.id.onboarding_info_sign_in)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSignIn();
                    }
                });
    }

    public void onSignUp() {
        // Pushes the sign-up screen before recording the click event.
        getStartupFragment().pushFragment(NewAccountFragment.class);
        getServices().getTrackingService().trackOnboardingSignUpButtonClicked();
    }

    public void onSignIn() {
        getStartupFragment().pushFragment(LoginFragment.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        goals.setText(Utils.fromHtml(getGoalsText()));
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // The isAdded check skips calls made while the fragment is not added.
        if (visible && isAdded()) {
            goals.setText(Utils.fromHtml(getGoalsText()));
        }
    }

    /**
     * Matches substrings of the experience text, and "advanced" is checked first, so text
     * containing both "advanced" and "new" gets the advanced message. For example, "beginner"
     * selects the new-beginner string. Any other text gets the intermediate_skip string.
     */
    private String getGoalsText() {
        String text = OnboardingSingleton.getInstance().getExperienceAsString();
        int userTextId = R.string.onboarding_info_intermediate_skip;

        if(text.contains("advanced")) {
            userTextId = R.string.onboarding_info_advanced;
        }else if(text.contains("new") || text.contains("beginner")) {
            userTextId = R.string.onboarding_info_new_beginner;
        }

        return getString(userTextId);
    }

    protected StartupFragment getStartupFragment() {
        // Reaches the startup flow through the parent OnboardingFragment; the cast fails if this
        // page is hosted anywhere else.
        return ((OnboardingFragment)getParentFragment()).getStartupFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reloadGoalText = true;
    }

    @Override
    public List<MultiSelectList.Item> getSelectedItems() {
        // Returns a fresh empty list on each call, so nothing is pre-selected.
        return new ArrayList<MultiSelectList.Item>();
    }

    @Override
    public void setSelectedItems(List<MultiSelectList.Item> selectedItems) {

    }

    @Override
    public void onSkipClicked() {

    }

    @Override
    public int getMultiSelectorNamesArrayId() {
        // Zero tells the base onStart to skip building the selector.
        return 0;
    }

    @Override
    public int getMultiSelectorValuesArrayId() {
        return 0;
    }

    @Override
    public int getSelectedLimit() {
        return 0;
    }

    @Override
    public int getTitleId() {
        return 0;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }

}
