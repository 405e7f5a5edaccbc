/*
 * Settings row that takes a promo code from a dialog and sends it to the subscription service. If
 * the device is offline, an offline dialog is shown and nothing is sent. A response error is shown
 * as an error message; otherwise a response message is shown as a toast and the cached profile is
 * dropped. A running flag blocks a new attempt while a code is being sent.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;
import android.widget.Toast;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.MessageDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.PromoCodeDialogFactory;
import com.lorbelix.lorbelix_android.models.PromoCodeResponse;
import com.lorbelix.lorbelix_android.services.Services;

public class PromoCodeSetting extends Setting {

    /**
     * Raised only just before the network call; cleared when a response arrives or on error.
     */
    private boolean actionRunning;

    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_promo_code);
    }

    @Override
    public String getValueSync(Context context, Services services) {
        return context.getString(R.string.settings_promo_code_message);
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }


    @Override
    public Promise action(final Context context, final Services services) {
        if (actionRunning) {
            return Promise.resolve(null);
        }


        return PromoCodeDialogFactory.show(context)
                .then(new Promise.Callback<String>() {
                    @Override
                    public Object run(String promoCode) throws Throwable {

                        // Connectivity is checked before the code, so a null code while offline
                        // still shows the offline dialog.
                        if (services.getConnectivityService().isOnline()) {
                            if (promoCode != null) {
                                // A null code skips the send, and the flag stays false because it
                                // was never raised.
                                actionRunning = true;
                                return services.getSubscriptionService().sendPromoCode(promoCode);
                            } else {
                                return null;
                            }
                        } else {
                            MessageDialogFactory.show(context, R.string.dialog_offline_promo_code_title,
                                    R.string.dialog_offline_promo_code_content);

                            return null;
                        }

                    }
                })
                .then(new Promise.Callback<PromoCodeResponse>() {
                    @Override
                    public Object run(PromoCodeResponse response) throws Throwable {

                        // A null response means nothing was sent, so the flag was never raised and
                        // there is nothing to show.
                        if (response != null) {
                            actionRunning = false;

                            // An error takes precedence over a message; if both are null, nothing
                            // is shown and the profile cache is kept.
                            if (response.getError() != null) {
                                services.getMessageService().showErrorMessage(response.getError());
                            } else if (response.getMessage() != null) {
                                Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                                // Clears the cached profile so the next read reflects what the
                                // code changed.
                                services.getProfileService().clearCache();
                            }
                        }

                        return null;
                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object error) throws Throwable {

                        actionRunning = false;
                        services.getErrorService().defaultErrorHandler(error);
                        return null;
                    }
                });

    }
}
