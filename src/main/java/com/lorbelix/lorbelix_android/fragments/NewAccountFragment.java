/*
 * Sign-up screen of the startup flow, where an account is created either from name, email and
 * password fields or through a Facebook login button. Both paths go through the login service,
 * record a tracking event only after a Profile comes back, and send failures to the error
 * service's default handler. The back button pops this screen off the parent StartupFragment. The
 * view is rebuilt on configuration changes, so configureView rewires every listener each time it
 * runs.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.SystemService;

public class NewAccountFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate rather than configureView, so the view event is tracked once per
        // fragment creation, not on each view rebuild.
        getServices().getTrackingService().trackViewSignUpScreen();
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_new_account;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }

    @Override
    protected boolean shouldReloadViewOnConfigurationChange() {
        return true;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        EditText nameView = (EditText) view.findViewById(R.id.new_account_name);
        EditText emailView = (EditText) view.findViewById(R.id.new_account_email);
        EditText passwordView = (EditText) view.findViewById(R.id.new_account_password);

        // SRC_IN keeps each background's shape but paints it solid white.
        nameView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        emailView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        passwordView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Development builds prefill the name and email fields to speed up testing; other flavors
        // leave the fields as the layout defines them.
        if (getServices().getSystemService().getFlavor() == SystemService.Flavor.Development) {
            nameView.setText("Android Tester");
            emailView.setText("test.user@example.com");
            passwordView.setText("");
        }

        view.findViewById(R.id.new_account_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });

        view.findViewById(R.id.new_account_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStartupFragment().popFragment();
            }
        });

        LoginButton facebookButton = (LoginButton) view.findViewById(R.id.new_account_facebook_button);
        Utils.styleFacebookButton(getActivity(), facebookButton);

        // Login results reach this callback through the callback manager held by the Facebook
        // service, so registration must use that shared manager.
        facebookButton.registerCallback(getServices().getFacebookService().getFacebookCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The access token's string is exchanged for a Profile; tracking runs only if that
                // succeeds, and returning the profile passes it on down the promise chain.
                getServices().getLoginService().facebookLogin(loginResult.getAccessToken().getToken())
                .then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(Profile profile) throws Throwable {
                        getServices().getTrackingService().trackFBLoginOrSignup(profile);
                        return profile;
                    }
                })
                .error(getServices().getErrorService().defaultErrorHandler());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                // Reports the error only when services are still available.
                if (getServices() != null) {
                    getServices().getErrorService().defaultErrorHandler(e);
                }
            }
        });

        TextView termsText = (TextView) view.findViewById(R.id.new_account_terms_of_service);
        // The format string takes the terms link first and the privacy link second. Html.fromHtml
        // turns the markup into spans, and the movement method set below makes those links respond
        // to taps.
        termsText.setText(Html.fromHtml(String.format(getString(R.string.new_account_terms_of_service_format),
                getString(R.string.terms_link), getString(R.string.privacy_policy_link))));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard whenever the screen pauses, so it does not stay open over
        // whatever comes next.
        getServices().getSystemService().hideKeyboard();
    }

    private void createAccount() {
        // Fields are looked up from the current view on each click instead of being kept in
        // fields, because the view is rebuilt on configuration changes.
        EditText nameView = (EditText) getView().findViewById(R.id.new_account_name);
        EditText emailView = (EditText) getView().findViewById(R.id.new_account_email);
        EditText passwordView = (EditText) getView().findViewById(R.id.new_account_password);

        getServices().getSystemService().hideKeyboard();

        if (nameView.getText() != null && emailView.getText() != null && passwordView.getText() != null) {
            // Passes the three values as typed, with no trimming or checks here.
            getServices().getLoginService().createAccount(nameView.getText().toString(), emailView.getText().toString(), passwordView.getText().toString())
                .then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(Profile profile) throws Throwable {
                        getServices().getTrackingService().trackSignup(profile);
                        return profile;
                    }
                })
                .error(getServices().getErrorService().defaultErrorHandler());
        }
    }
    
    /**
     * The cast throws ClassCastException if the parent is any other fragment type.
     */
    private StartupFragment getStartupFragment() {
        return (StartupFragment) getParentFragment();
    }
}
