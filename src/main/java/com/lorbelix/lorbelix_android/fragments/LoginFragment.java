/*
 * Login screen shown inside StartupFragment, with email and password fields, a login button, a
 * Facebook login button, and links to password reset and back. The Enter key, the keyboard's Done
 * action and the button all go through login(). login() requires both fields to be non-empty,
 * calls the login service and tracks a successful login. Its error handlers show an offline
 * message, a credential error for status 400 or 401, or pass any other error to the default
 * handler. A Facebook success sends its access token to the login service's Facebook login, and
 * navigation uses the parent StartupFragment's push and pop.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.SystemService;

import java.net.HttpURLConnection;

public class LoginFragment extends BaseFragment {
    private EditText emailInput;
    private EditText passwordInput;

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        emailInput = (EditText) view.findViewById(R.id.login_email);
        // SRC_IN tints the field's background drawable white, replacing its colors while keeping
        // its shape.
        emailInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        passwordInput = (EditText) view.findViewById(R.id.login_password);
        passwordInput.setImeActionLabel(getString(R.string.login_button), KeyEvent.KEYCODE_ENTER);
        passwordInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The key's down and up both arrive here; only the down logs in.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        login();
                    }
                    // Returning true for the up event too keeps Enter consumed, so no other
                    // handler gets it; any other key returns false and is handled normally.
                    return true;
                } else {
                    return false;
                }
            }
        });
        // This replaces the label and action id set with KEYCODE_ENTER above; IME_ACTION_DONE is
        // the id the listener below checks.
        passwordInput.setImeActionLabel(getString(R.string.login_button), EditorInfo.IME_ACTION_DONE);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                } else {
                    return false;
                }
            }
        });

        Button loginButton = (Button) (view.findViewById(R.id.login_button));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        LoginButton facebookButton = (LoginButton)view.findViewById(R.id.login_facebook_button);
        Utils.styleFacebookButton(getActivity(), facebookButton);

        // The callback manager comes from the Facebook service; the Facebook login's activity
        // result must reach that manager for these callbacks to fire.
        facebookButton.registerCallback(getServices().getFacebookService().getFacebookCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Exchanges the Facebook access token for a profile; the tracking callback returns
                // the profile unchanged so the chain keeps its value.
                getServices().getLoginService()
                        .facebookLogin(loginResult.getAccessToken().getToken())
                        .then(new Promise.Callback<Profile>() {
                            @Override
                            public Object run(Profile data) throws Throwable {
                                getServices().getTrackingService().trackFBLoginOrSignup(data);
                                return data;
                            }
                        })
                        .error(getServices().getErrorService().defaultErrorHandler());
            }

            // Cancelling the Facebook dialog does nothing, and the user stays on this screen.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                getServices().getErrorService().defaultErrorHandler(error);
            }
        });

        View forgotPasswordButton = view.findViewById(R.id.login_forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStartupFragment().pushFragment(ResetPasswordFragment.class);
            }
        });

        view.findViewById(R.id.login_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStartupFragment().popFragment();
            }
        });

        // In the development flavor both fields are prefilled, so a login needs only a tap.
        if (getServices().getSystemService().getFlavor() == SystemService.Flavor.Development) {
            emailInput.setText("tester@demo.example");
            passwordInput.setText("PASSWORD_PLACEHOLDER");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment leaves the foreground, for example on pushing
        // the reset password screen.
        getServices().getSystemService().hideKeyboard();
    }

    private void login() {

        // The keyboard is hidden before the check, so it is also gone when the empty-field error
        // appears.
        getServices().getSystemService().hideKeyboard();

        // Both fields must be non-empty. For example, an email with an empty password shows the
        // generic login error and sends no request.
        if ((emailInput.getText() == null) || (emailInput.getText().length() == 0) ||
            (passwordInput.getText() == null) || (passwordInput.getText().length() == 0)) {
            getServices().getMessageService().showErrorMessage(R.string.login_error_text);
            return;
        }

        getServices()
                .getLoginService()
                .login(emailInput.getText().toString(), passwordInput.getText().toString())
                .then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(Profile data) throws Throwable {
                        getServices().getTrackingService().trackLogin(data);
                        return data;
                    }
                })
                .error(NetworkError.class, new Promise.Callback<NetworkError>() {
                    @Override
                    public Object run(NetworkError data) throws Throwable {
                        // Only an offline error shows a message here. The error is then rejected
                        // again rather than returned, so it still counts as a failure for the
                        // handler below.
                        if (data.isOfflineError()) {
                            getServices().getMessageService().showErrorMessage(R.string.no_internet);
                        }
                        return Promise.reject(data);
                    }
                })

                .error(new Promise.Callback<NetworkError>() {
                    @Override
                    public Object run(NetworkError ex) {
                        // Status 400 or 401 is treated as wrong credentials and shows the login
                        // error text. Any other code, for example 500, goes to the default error
                        // handler. Returning null ends the handling.
                        int statusCode = ex.getStatusCode();
                        if ((statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (statusCode == HttpURLConnection.HTTP_BAD_REQUEST)) {
                            getServices().getMessageService().showErrorMessage(R.string.login_error_text);

                        } else {
                            getServices().getErrorService().defaultErrorHandler(ex);
                        }
                        return null;
                    }
                });

    }

    private StartupFragment getStartupFragment() {
        // Assumes this fragment is a child of StartupFragment; the cast fails otherwise.
        return (StartupFragment)getParentFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_login;
    }

    @Override
    protected boolean shouldReloadViewOnConfigurationChange() {
        return true;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }
}
