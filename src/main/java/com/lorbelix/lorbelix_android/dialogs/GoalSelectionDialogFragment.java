/*
 * Shows a multi-choice dialog of goals, capped at three checks, commits the picks to preferences
 * and resolves a promise with them. onCreateDialog takes the starting checks from stored
 * preferences or, after recreation, from the saved Bundle. The list callback rebuilds
 * selectedGoals on every accepted tap, and the positive button saves the list, clears the
 * recommendation cache, posts OnSettingResult and resolves the deferred. onSaveInstanceState
 * stores the in-progress list so unsaved checks survive recreation.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.MainActivity;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.events.OnSettingResult;
import com.lorbelix.lorbelix_android.services.Services;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoalSelectionDialogFragment extends DialogFragment {

    public static final String BUNDLE_KEY_SELECTED_VALUES = "selected_values";

    /**
     * One deferred per instance, made in the constructor; getPromise hands out its promise, which
     * only the positive button resolves.
     */
    private final Promise.Deferred deferred;

    private Services services;
    /**
     * Holds value strings from onboarding_goal_values in the order the dialog reports the checked
     * indices.
     */
    private List<String> selectedGoals;

    public static GoalSelectionDialogFragment newInstance() {
        return new GoalSelectionDialogFragment();
    }

    public GoalSelectionDialogFragment() {
        deferred = Promise.defer();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = getActivity();
        // The host activity must be MainActivity to supply Services; any other host throws
        // ClassCastException.
        services = (MainActivity) getActivity();

        final Resources resources = context.getResources();
        final List<String> goalValues = Arrays.asList(resources.getStringArray(R.array.onboarding_goal_values));
        final List<String> goalNames  = Arrays.asList(resources.getStringArray(R.array.onboarding_goal_names));

        if (savedInstanceState == null) {
            selectedGoals = services.getPreferenceService().getUserGoals();
        } else {
            selectedGoals = savedInstanceState.getStringArrayList(BUNDLE_KEY_SELECTED_VALUES);
        }

        // Falls back to an empty list when neither preferences nor the Bundle hold one, so later
        // code never sees null.
        if (selectedGoals == null) {
            selectedGoals = new ArrayList<>();
        }

        final Set<String> selectedValues = new HashSet<>(selectedGoals);
        final CharSequence[] items = new CharSequence[goalValues.size()];
        final List<Integer> checkedItems = new ArrayList<>();

        // Values and names are paired by index. Example: values [a, b, c, d] with stored [d, b]
        // gives checkedItems [1, 3], and every stored value is preselected.
        for (int i=0; i<goalValues.size(); i++) {

            final String value = goalValues.get(i);
            final CharSequence name = goalNames.get(i);
            items[i] = name;

            if (selectedValues.contains(value)) {
                checkedItems.add(i);
            }

        }

        // Stored values that are absent from the resource array are never checked, and they drop
        // out of selectedGoals once the callback rebuilds it.
        return DialogFactory.builder(context)
                .title(R.string.settings_user_goals)
                .content(R.string.onboarding_goal_title)
                .positiveText(R.string.common_select)
                .alwaysCallMultiChoiceCallback()
                .items(items)
                .itemsCallbackMultiChoice(checkedItems.toArray(new Integer[checkedItems.size()]), new MaterialDialog.ListCallbackMultiChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                        // At most three goals may be selected
                        final boolean result = which.length <= 3;

                        // With alwaysCallMultiChoiceCallback this runs on each tap, and returning
                        // false makes the dialog refuse that tap. Example: with [0, 2, 5] checked,
                        // tapping 1 gives which of length 4, so result is false and the list keeps
                        // its three entries.
                        if (result) {
                            selectedGoals.clear();

                            // Rebuilds from scratch, mapping each checked index to its value
                            // string.
                            for (int selection : which) {
                                selectedGoals.add(goalValues.get(selection));
                            }
                        }

                        return result;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Runs only on the positive button; any other way of closing saves nothing
                        // and leaves the promise pending.
                        services.getPreferenceService().setUserGoals(selectedGoals);
                        services.getRecommendationService().clearCache();
                        EventBus.getDefault().post(new OnSettingResult());
                        deferred.resolve(selectedGoals);
                    }
                })
                .build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copied because putStringArrayList requires an ArrayList.
        outState.putStringArrayList(BUNDLE_KEY_SELECTED_VALUES, new ArrayList<>(selectedGoals));
        super.onSaveInstanceState(outState);
    }

    public Promise getPromise() {
        return deferred.promise;
    }

}
