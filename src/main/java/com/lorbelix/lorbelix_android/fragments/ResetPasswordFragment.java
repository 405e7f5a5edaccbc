/*
 * Asks for an email address and requests a password reset through the login service, inside a
 * StartupFragment parent that provides back navigation. The input is checked locally first. A
 * successful request shows a confirmation dialog and returns to the previous screen. 400 and 401
 * responses reuse the invalid-input message, and other errors go to the default error handler.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.errors.NetworkError;

public class ResetPasswordFragment extends BaseFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_reset_password;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }

    private EditText emailInput;

    @Override
    protected boolean shouldReloadViewOnConfigurationChange() {
        return true;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        emailInput = (EditText) view.findViewById(R.id.reset_password_email);
        // Tints the field's background white; SRC_IN keeps the drawable's shape and replaces its
        // colors.
        emailInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        final Button resetButton = (Button) view.findViewById(R.id.reset_password_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        View backButton = view.findViewById(R.id.reset_password_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStartupFragment().popFragment();
            }
        });
    }

    private void reset() {
        getServices().getSystemService().hideKeyboard();

        // Null, empty or malformed input shows the error message and sends no request; an empty
        // field, for example, stops here without a network call.
        if (emailInput.getText() == null || (emailInput.getText().length() == 0) || !Utils.validateEmail(emailInput.getText().toString())) {
            getServices().getMessageService().showErrorMessage(R.string.reset_password_error_text);
            return;
        }

        getServices().getLoginService()
                .resetPassword(emailInput.getText().toString())
                .then(new Promise.Callback() {
                    @Override
                    public Object run(Object data) {
                        // The dialog is built on the activity, and this screen is popped right
                        // after showing it.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.reset_password_success_dialog_title)
                                .content(R.string.reset_password_success_dialog_message)
                                .backgroundColorRes(R.color.background_light)
                                .titleColorRes(R.color.text_dark)
                                .contentColorRes(R.color.text_dark)
                                .positiveText(R.string.common_ok)
                                .show();
                        getStartupFragment().popFragment();
                        return data;
                    }
                })
                .error(new Promise.Callback<NetworkError>() {
                    @Override
                    public Object run(NetworkError networkError) {
                        // 400 and 401 are shown with the same text as invalid input; any other
                        // status goes to the shared error handler.
                        if (networkError.getStatusCode() == 401 || networkError.getStatusCode() == 400) {
                            getServices().getMessageService().showErrorMessage(R.string.reset_password_error_text);
                        } else {
                            getServices().getErrorService().defaultErrorHandler(networkError);
                        }

                        return null;
                    }
                });
    }

    /**
     * Casts the parent, so this fragment must be hosted as a child of StartupFragment; any other
     * parent throws ClassCastException.
     */
    private StartupFragment getStartupFragment() {
        return (StartupFragment) getParentFragment();
    }
}
