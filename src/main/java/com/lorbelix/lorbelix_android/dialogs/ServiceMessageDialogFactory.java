/*
 * Shows the profile's service message with a single OK button, stacked vertically, and returns a
 * promise that resolves with null once the dialog is dismissed.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.Profile;

public class ServiceMessageDialogFactory extends DialogFactory {
    public static Promise create(final Context context, final Profile profile) {
        final Promise.Deferred deferred = Promise.defer();

        builder(context)
        .title(R.string.dialog_service_message_title)
        .content(profile.getServiceMessage())
        .positiveText(R.string.common_ok)
        .forceStacking(true) // Stack action buttons vertically
        .dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs however the dialog closes, so the promise signals only that the message was
                // closed, not how.
                deferred.resolve(null);
            }
        })
        .show();

        return deferred.promise;
    }
}
