/*
 * Onboarding page for the user's experience level. Its choices come from the experience names and
 * values arrays, and only one can be selected. The choice is read from and written to the
 * experience list of the shared OnboardingSingleton, where the info page later reads it as text.
 * Skipping only records a tracking event.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import java.util.List;

public class OnboardingExperienceFragment extends OnboardingBaseFragment  {

    @Override
    public List<MultiSelectList.Item> getSelectedItems() {
        return OnboardingSingleton.getInstance().getExperienceList();
    }

    @Override
    public void setSelectedItems(List<MultiSelectList.Item> selectedItems) {
        OnboardingSingleton.getInstance().setExperienceList(selectedItems);
    }

    @Override
    public void onSkipClicked() {
        getServices().getTrackingService().trackOnboardingExperienceSkip();
    }

    @Override
    public int getMultiSelectorNamesArrayId() {
        return R.array.onboarding_experience_names;
    }

    @Override
    public int getMultiSelectorValuesArrayId() {
        return R.array.onboarding_experience_values;
    }

    @Override
    public int getSelectedLimit() {
        return 1;
    }

    @Override
    public int getTitleId() {
        return R.string.onboarding_experience_title;
    }

}
