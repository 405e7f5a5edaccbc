/*
 * Settings row that shows the current backend URL and, on click, offers a single-choice dialog
 * between production and development backends. Picking an item stores the choice as a boolean
 * preference, drops the lesson and profile caches so data loaded from the previous backend is not
 * reused, and resolves the promise returned by action.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.Services;

public class BackendSetting extends Setting {
    @Override
    public String getValueSync(final Context context, final Services services) {
        return services.getPreferenceService().getBackendUrl();
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }

    @Override
    public Promise action(Context context, final Services services) {
        final Promise.Deferred deferred = Promise.defer();


        // The deferred promise settles only from the selection callback below, so the caller waits
        // until an item is chosen.
        new MaterialDialog.Builder(context)
            .theme(Theme.LIGHT)
            .backgroundColorRes(R.color.background_light)
            .titleColorRes(R.color.text_dark)
            .contentColorRes(R.color.text_dark)
            .positiveColorRes(R.color.lorbelix_primary)
            .title("Backend")
            .items(new String[]{"Production", "Development "})
            .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    // The index maps to the boolean: 0 (Production) stores false, 1 (Development)
                    // stores true.
                    services.getPreferenceService().setUserDevelopmentBackend(which == 1);
                    services.getLessonService().clearCache();
                    services.getProfileService().clearCache();
                    deferred.resolve(null);
                    return true;
                }
            }).positiveText("Choose")
            .show();

        return deferred.promise;
    }

    @Override
    public String getNameSync(Context context, Services services) {
        return "Backend";
    }
}
