/*
 * Shows the profile's display name, email and picture once services are supplied. setServices
 * stores them and loads the profile at once, so the view stays empty until it is called.
 */
package com.lorbelix.lorbelix_android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.Services;

public class ProfileView extends BaseView {
    private final ImageView image;
    private final TextView name, email;
    private Services services;

    public ProfileView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        image = findViewById(R.id.view_profile_image);
        name = findViewById(R.id.view_profile_name);
        email = findViewById(R.id.view_profile_email);
    }

    public void setServices(Services services) {
        this.services = services;
        refresh();
    }

    @Override
    protected int getLayout() {
        return R.layout.view_profile;
    }

    /**
     * Fills the text views first, then returns the call that loads the Facebook profile picture
     * into image. Any failure goes to the default error handler.
     */
    private void refresh() {
        services.getProfileService().getProfile()
                .then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(Profile profile) {
                        updateUi(profile);
                        return services.getFacebookService().getProfileImage(image);
                    }
                })
                .error(services.getErrorService().defaultErrorHandler());
    }

    private void updateUi(Profile profile) {
        name.setText(profile.getDisplayName());
        // An email containing @nomail. hides the email line; any other email is shown as is.
        if (profile.getEmail().contains("@nomail.")) {
            email.setVisibility(GONE);
        } else {
            email.setText(profile.getEmail());
        }
    }
}
