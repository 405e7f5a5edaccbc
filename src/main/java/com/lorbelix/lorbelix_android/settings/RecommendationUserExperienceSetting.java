/*
 * Settings entry for the user's experience level. getSelectedValues reads the stored experience
 * values from the preference service, and action opens ExperienceSelectionDialogFragment on the
 * fragment manager passed to the constructor. The three resource overrides give
 * RecommendationBaseSetting the string arrays of item labels and values and the setting's title.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.ExperienceSelectionDialogFragment;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.List;

public class RecommendationUserExperienceSetting extends RecommendationBaseSetting {
    private FragmentManager fm;
    Services services;
    public RecommendationUserExperienceSetting(FragmentManager fm, Services services){
        this.fm = fm;
        this.services = services;
    }

    @Override
    List<String> getSelectedValues() {
        return services.getPreferenceService().getUserExperience();
    }

    @Override
    public Promise action(Context context, Services services) {
        ExperienceSelectionDialogFragment dialog = ExperienceSelectionDialogFragment.newInstance();
        dialog.show(fm, "ExperienceSelectionDialogFragment");

        // The returned promise settles with whatever the dialog's promise resolves to, passed on
        // unchanged. The services argument is not used here; the field set in the constructor
        // serves getSelectedValues.
        return dialog.getPromise().then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object o) throws Throwable {
                return o;
            }
        });
    }

    @Override
    int getItemNamesRes() {
        return R.array.onboarding_experience_names_no_html;
    }

    @Override
    int getItemValuesRes() {
        return R.array.onboarding_experience_values;
    }

    @Override
    int getNameRes() {
        return R.string.settings_user_experience;
    }
}
