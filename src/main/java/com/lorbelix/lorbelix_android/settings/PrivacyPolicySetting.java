/*
 * Settings row that opens the privacy policy. On SDK JELLY_BEAN or newer it opens a custom tab
 * with the link from a string resource; on older SDKs it opens a VIEW intent for the backend URL
 * with "/privacypolicy" appended. action resolves at once.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.Services;

public class PrivacyPolicySetting extends Setting {
    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_privacy_policy);
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }

    @Override
    public Promise action(final Context context, Services services) {
        String backendUrl = services.getPreferenceService().getBackendUrl();
        String url = backendUrl + "/privacypolicy";
        // The backend-derived url is built every time but is used only in the else branch; newer
        // SDKs use the resource link instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            services.getCustomTabsService().openCustomTab(context.getString(R.string.privacy_policy_link));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }

        return Promise.resolve(null);
    }
}
