/*
 * Onboarding page for languages. Choices come from the languages names and values arrays. The
 * selection is kept in the language list of the shared OnboardingSingleton. Skipping only records
 * a tracking event.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import java.util.List;

public class OnboardingLanguageFragment extends OnboardingBaseFragment {

    @Override
    public List<MultiSelectList.Item> getSelectedItems() {
        return OnboardingSingleton.getInstance().getLanguageList();
    }

    @Override
    public void setSelectedItems(List<MultiSelectList.Item> selectedItems) {
        OnboardingSingleton.getInstance().setLanguageList(selectedItems);
    }

    @Override
    public void onSkipClicked() {
        getServices().getTrackingService().trackOnboardingLanguageSkip();
    }

    @Override
    public int getMultiSelectorNamesArrayId() {
        return R.array.onboarding_languages_names;
    }

    @Override
    public int getMultiSelectorValuesArrayId() {
        return R.array.onboarding_languages_values;
    }

    @Override
    public int getSelectedLimit() {
        // The base passes this to setMaxSelected as the selection cap, far above the caps of 1 and
        // 3 on the experience and goal pages.
        return 999;
    }

    @Override
    public int getTitleId() {
        return R.string.onboarding_language_title;
    }

}
