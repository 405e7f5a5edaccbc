/*
 * Settings entry for the user's goals, built the same way as the experience setting.
 * getSelectedValues returns the goal values stored in the preference service, and action shows
 * GoalSelectionDialogFragment through the fragment manager from the constructor. The resource
 * overrides give the goal label array, the goal value array and the title.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.GoalSelectionDialogFragment;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.List;

public class RecommendationUserGoalSetting extends RecommendationBaseSetting {
    private FragmentManager fm;
    private Services services;

    public RecommendationUserGoalSetting(FragmentManager fm, Services services){
        this.fm = fm;
        this.services = services;
    }

    @Override
    List<String> getSelectedValues() {
        return services.getPreferenceService().getUserGoals();
    }

    @Override
    public Promise action(Context context, Services services) {
        GoalSelectionDialogFragment dialog = GoalSelectionDialogFragment.newInstance();
        dialog.show(fm , "GoalSelectionDialogFragment");


        // Hands back the dialog's result unchanged, so a caller of action waits until the dialog's
        // promise settles.
        return dialog.getPromise().then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object o) throws Throwable {
                return o;
            }
        });
    }

    @Override
    int getItemNamesRes() {
        return R.array.onboarding_goal_names;
    }

    @Override
    int getItemValuesRes() {
        return R.array.onboarding_goal_values;
    }

    @Override
    int getNameRes() {
        return R.string.settings_user_goals;
    }
}
