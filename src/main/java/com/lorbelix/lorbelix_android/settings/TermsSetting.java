/*
 * Settings row that is always clickable and labelled with the settings_terms string. Its action
 * opens the terms page and resolves at once with null.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.Services;

public class TermsSetting extends Setting {
    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_terms);
    }

    @Override
    public Promise action(Context context, Services services) {
        String termsUrl = services.getPreferenceService().getBackendUrl() + "/terms";
        // On API 16 and later the terms_link string resource is opened in a custom tab. On older
        // versions a plain view intent opens the preference service's backend URL with /terms
        // appended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            services.getCustomTabsService().openCustomTab(context.getString(R.string.terms_link));
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)));
        }
        return Promise.resolve(null);
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }
}
