/*
 * Onboarding page for the user's goals. Choices come from the goal names and values arrays, and up
 * to three can be selected. The selection is kept in the goal list of the shared
 * OnboardingSingleton, so it survives moving between pages. Skipping only records a tracking
 * event.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import java.util.List;

public class OnboardingGoalFragment extends OnboardingBaseFragment {

    @Override
    public List<MultiSelectList.Item> getSelectedItems() {
        return OnboardingSingleton.getInstance().getGoalList();
    }

    @Override
    public void setSelectedItems(List<MultiSelectList.Item> selectedItems) {
        OnboardingSingleton.getInstance().setGoalList(selectedItems);
    }

    @Override
    public void onSkipClicked() {
        getServices().getTrackingService().trackOnboardingGoalSkip();
    }

    @Override
    public int getMultiSelectorNamesArrayId() {
        return R.array.onboarding_goal_names;
    }

    @Override
    public int getMultiSelectorValuesArrayId() {
        return R.array.onboarding_goal_values;
    }

    @Override
    public int getSelectedLimit() {
        return 3;
    }

    @Override
    public int getTitleId() {
        return R.string.onboarding_goal_title;
    }
}
