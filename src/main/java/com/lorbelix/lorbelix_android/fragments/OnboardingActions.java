/*
 * Contract each onboarding page offers its pager host: how it reacts to Next and Skip, where its
 * selection is read and stored, and which resources and cap configure its list.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.views.MultiSelectList;

import java.util.List;

public interface OnboardingActions {

    void onNextClicked();
    void onSkipClicked();
    List<MultiSelectList.Item> getSelectedItems();
    void setSelectedItems(List<MultiSelectList.Item> selectedItems);
    int getTitleId();
    int getMultiSelectorNamesArrayId();
    int getMultiSelectorValuesArrayId();
    int getSelectedLimit();
}
