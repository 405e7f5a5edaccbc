/*
 * Settings row that opens the contact screen by pushing ContactFragment on click. action returns
 * an already resolved promise, so the caller does not wait for that screen to close.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.ContactFragment;
import com.lorbelix.lorbelix_android.services.Services;

public class FeedbackSetting extends Setting {

    Context context;

    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_contact_us);
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }

    @Override
    public Promise action(Context context, Services services) {
        this.context = context;
        services.getFragmentService().pushFragment(ContactFragment.class);
        return Promise.resolve(null);
    }

}
