/*
 * Settings row for the user's subscription, whose answers come from the profile fetched through
 * the profile service. The asynchronous getName and getValue compute the text and also store it in
 * the placeholder fields, which getNameSync and getValueSync then return. The sync forms therefore
 * show the last fetched text, or a single space before any fetch. action opens either the purchase
 * screen or the app's store page depending on the profile, and needsAttention flags an expired
 * subscription.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.SubscriptionFragment;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.Services;

public class SubscriptionSetting extends Setting {

    /**
     * A single space rather than null serves as the text until the first profile fetch succeeds.
     */
    private String namePlaceholder = " ";
    private String valuePlaceholder = " ";

    @Override
    public String getNameSync(Context context, Services services) {
        return namePlaceholder;
    }

    @Override
    public String getValueSync(Context context, Services services) {
        return valuePlaceholder;
    }

    @Override
    public Promise isClickable(Context context, Services services) {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) throws Throwable {
                // Clickable if user can buy or if user already has a google subscription
                // (opens the store page).
                return profile.canBuy() || profile.isGoogleSubscription();
            }
        });
    }

    @Override
    public Promise getName(Context context, Services services) {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) throws Throwable {
                // Cached for getNameSync. This chain has no error handler, so a failed fetch
                // leaves the previous name in place.
                namePlaceholder =  profile.getTypeLocalised();
                return namePlaceholder;
            }
        });
    }

    @Override
    public Promise getValue(final Context context, Services services) {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) throws Throwable {

                // A profile with neither canBuy nor isGoogleSubscription is shown as valid, and
                // either flag switches the text to the change prompt. Example: canBuy true gives
                // settings_subscription_change.
                if(!profile.canBuy() && !profile.isGoogleSubscription()){
                    return context.getString(R.string.settings_subscription_valid);
                }else{
                    return context.getString(R.string.settings_subscription_change);
                }
            }
        }).error(new Promise.Callback() {
            @Override
            public Object run(Object o) throws Throwable {
                return " ";
            }
        }).then(new Promise.Callback<String>() {
            @Override
            public Object run(String s) throws Throwable {
                // Runs after both success and recovered failure, which keeps valuePlaceholder in
                // step with the last value returned.
                valuePlaceholder = s;
                return s;
            }
        });
    }

    @Override
    public Promise action(final Context context, final Services services) {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) throws Throwable {
                // canBuy is checked first, so a profile with both flags goes to the purchase
                // screen. With neither flag the action does nothing and resolves with null.
                if (profile.canBuy()) {
                    services.getTrackingService().trackPurchaseSettings();
                    services.getFragmentService().pushFragment(SubscriptionFragment.class);
                } else if (profile.isGoogleSubscription()) {
                    // The market URI with this app's package name opens the app's listing in the
                    // store app.
                    final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(goToMarket);
                }

                return null;
            }
        });
    }

    @Override
    public Promise needsAttention(Context context, Services services) {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) throws Throwable {
                return profile.hasSubscriptionExpired();
            }
        });
    }
}
