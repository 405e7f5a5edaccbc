/*
 * Shared onboarding page that shows a title and a multi-select list built from two parallel string
 * arrays. It pre-marks items the subclass reports as already chosen, and stores the list's
 * selection back through the subclass when Next is pressed. configureView must run before onStart,
 * because onStart fills the selector that configureView looks up.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import java.util.ArrayList;
import java.util.List;

abstract class OnboardingBaseFragment extends BaseFragment implements
        OnboardingActions {

    /**
     * Snapshot of the subclass's stored selection, taken on every onStart and used by createItems
     * to keep earlier choices.
     */
    private List<MultiSelectList.Item> selectedItemList;
    private MultiSelectList itemSelector;

    @Override
    protected int getLayout() {
        return R.layout.fragment_onboarding_base;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {

        TextView titleTxtView = (TextView) view.findViewById(R.id.onboarding_title);
        titleTxtView.setText(getTitleId());

        itemSelector = (MultiSelectList) view.findViewById(R.id.onboarding_selector);
        itemSelector.setMaxSelected(getSelectedLimit());
    }

    @Override
    public void onStart() {
        selectedItemList = getSelectedItems();

        // A names array id of 0 means the page has no list, so the selector is not filled.
        if (getMultiSelectorNamesArrayId() != 0) {
            setSelectorItems(createItems());
        }
        super.onStart();
    }

    public void setSelectorItems(List<MultiSelectList.Item> items) {
        itemSelector.setItems(items);
    }

    public List<MultiSelectList.Item> createItems() {
        List<MultiSelectList.Item> items = new ArrayList<>();

        String[] itemNames = getActivity().getResources().getStringArray(
                getMultiSelectorNamesArrayId());
        String[] itemValues = getActivity().getResources().getStringArray(
                getMultiSelectorValuesArrayId());

        // Names and values are paired by index, so the values array must be at least as long as
        // the names array. A stored item whose name matches replaces the fresh unselected one. For
        // example, if item A was chosen earlier, the stored A object is added instead of a new
        // unselected A, keeping its selected state.
        for (int index = 0; index < itemNames.length; index++) {
            boolean noChangedMade = true;
            MultiSelectList.Item item = MultiSelectList.Item
                    .newInstance(itemNames[index], itemValues[index], false);
            if (selectedItemList.size() > 0) {
                for (MultiSelectList.Item selectedItem : selectedItemList) {
                    if (selectedItem.getName().equals(item.getName())) {
                        items.add(selectedItem);
                        noChangedMade = false;
                    }
                }
            }
            if (noChangedMade) {
                items.add(item);
            }

            itemSelector.setSelectedItems(selectedItemList);
        }

        return items;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }

    @Override
    public void onNextClicked() {
        // Copies the selector's current choice into the subclass's store; the host pager calls
        // this before advancing.
        setSelectedItems(itemSelector.getSelectedItems());
    }

}
