/*
 * Settings row showing the user's display name, loaded from the profile service through the
 * asynchronous getValue.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.Services;

public class ProfileDisplayNameSetting extends Setting {
    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_profile_display_name);
    }

    @Override
    public String getValueSync(Context context, Services services) {
        // A blank is returned synchronously; the name comes from getValue's promise.
        return " ";
    }

    @Override
    public Promise getValue(final Context context, Services services) {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile result) {
                // The callback reads the profile without a null check, so it expects a non-null
                // profile.
                return result.getDisplayName();
            }
        });
    }
}
