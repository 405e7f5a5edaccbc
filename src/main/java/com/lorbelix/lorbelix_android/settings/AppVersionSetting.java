/*
 * Read-only settings row: a localized label and the app version string taken from the system
 * service.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.Services;

public class AppVersionSetting extends Setting {
    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_app_version);
    }

    @Override
    public String getValueSync(Context context, Services services) {
        return services.getSystemService().getAppVersion();
    }
}
