/*
 * A settings entry that is always clickable and is named by the licences string resource. Its
 * action opens a message dialog with the licences title and text.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.MessageDialogFactory;
import com.lorbelix.lorbelix_android.services.Services;

/**
 * Shows the licences of the open-source libraries the app uses. It is always clickable.
 */
public class LicencesSetting extends Setting {
    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_licences);
    }

    @Override
    public Promise action(Context context, Services services) {
        // The promise that MessageDialogFactory.show returns becomes the result of the action.
        return MessageDialogFactory.show(context, R.string.settings_licences, R.string.settings_licences_text);
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }
}
