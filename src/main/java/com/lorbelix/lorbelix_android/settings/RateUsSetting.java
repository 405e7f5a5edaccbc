package com.lorbelix.lorbelix_android.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.Services;

public class RateUsSetting extends Setting {
    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_rate_us);
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }

    @Override
    public Promise action(Context context, Services services) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // If no activity handles the market: scheme, startActivity throws; the failure is logged
        // and the promise still resolves.
        try {
            context.startActivity(goToMarket);
        } catch (Throwable throwable) {
            services.getSystemService().logError("error starting rating intent", throwable);
        }
        return Promise.resolve(null);
    }
}
