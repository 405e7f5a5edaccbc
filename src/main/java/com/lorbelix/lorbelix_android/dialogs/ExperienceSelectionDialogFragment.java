/*
 * Shows a single-choice dialog of experience levels, commits the pick to preferences and resolves
 * a promise with it. onCreateDialog takes the starting choice from stored preferences or, after
 * recreation, from the saved Bundle. The list callback rewrites selectedExperiences on each tap,
 * and the positive button saves it, clears the recommendation cache, posts OnSettingResult on the
 * EventBus and resolves the deferred. onSaveInstanceState writes the in-progress list back to the
 * Bundle, so a pick that has not been saved survives recreation.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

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

public class ExperienceSelectionDialogFragment extends DialogFragment {

    /**
     * Bundle key shared by onSaveInstanceState, which writes the in-progress list, and
     * onCreateDialog, which reads it back.
     */
    public static final String BUNDLE_KEY_SELECTED_VALUES = "selected_values";

    /**
     * Made in the constructor, so each instance has its own deferred. Its promise, from
     * getPromise, is resolved only by the positive button.
     */
    private final Promise.Deferred deferred;

    private Services services;
    /**
     * Holds value strings from onboarding_experience_values, not display names; after any tap it
     * holds exactly one entry.
     */
    private List<String> selectedExperiences;

    public static ExperienceSelectionDialogFragment newInstance() {
        return new ExperienceSelectionDialogFragment();
    }

    public ExperienceSelectionDialogFragment() {
        deferred = Promise.defer();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = getActivity();
        // The host activity must be MainActivity, which provides the Services; any other host
        // throws ClassCastException here.
        services = (MainActivity) getActivity();

        final Resources resources = context.getResources();
        final List<String> experienceValues = Arrays.asList(resources.getStringArray(R.array.onboarding_experience_values));
        final List<String> experienceNames  = Arrays.asList(resources.getStringArray(R.array.onboarding_experience_names_no_html));

        if (savedInstanceState == null) {
            selectedExperiences = services.getPreferenceService().getUserExperience();
        } else {
            selectedExperiences = savedInstanceState.getStringArrayList(BUNDLE_KEY_SELECTED_VALUES);
        }

        // Covers a preference or Bundle with no stored list, so the set and both callbacks never
        // see null.
        if (selectedExperiences == null) {
            selectedExperiences = new ArrayList<>();
        }

        final Set<String> selectedValues = new HashSet<>(selectedExperiences);
        final CharSequence[] items = new CharSequence[experienceValues.size()];
        final List<Integer> checkedItems = new ArrayList<>();

        // Values and names are paired by index, so both arrays must share one order and names must
        // be at least as long as values. Example: values [a, b, c] with stored [c] gives items of
        // three names and checkedItems [2].
        for (int i=0; i<experienceValues.size(); i++) {

            final String value = experienceValues.get(i);
            final CharSequence name = experienceNames.get(i);
            items[i] = name;

            if (selectedValues.contains(value)) {
                checkedItems.add(i);
            }

        }

        if (checkedItems.size() == 0) {
            // -1 generates an empty selection list
            checkedItems.add(-1);
        }

        // Only checkedItems.get(0) is passed as the preselected index, so if the stored list
        // matches several values the lowest index wins.
        return DialogFactory.builder(context)
                .title(R.string.settings_user_experience)
                .content(R.string.onboarding_experience_title)
                .positiveText(R.string.common_select)
                .items(items)
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(checkedItems.get(0), new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Clearing before adding keeps the list in step with the one radio
                        // selection instead of piling up earlier taps.
                        selectedExperiences.clear();
                        selectedExperiences.add(experienceValues.get(which));
                        return true;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Saving happens only on the positive button; closing the dialog another
                        // way leaves preferences, the cache and the promise untouched.
                        services.getPreferenceService().setUserExperience(selectedExperiences);
                        services.getRecommendationService().clearCache();
                        EventBus.getDefault().post(new OnSettingResult());
                        deferred.resolve(selectedExperiences);
                    }
                })
                .build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copied into an ArrayList because putStringArrayList takes that concrete type.
        outState.putStringArrayList(BUNDLE_KEY_SELECTED_VALUES, new ArrayList<>(selectedExperiences));
        super.onSaveInstanceState(outState);
    }

    public Promise getPromise() {
        return deferred.promise;
    }

}
