/*
 * Walks from the landing screen through login to the reset page and checks both outcomes. A valid
 * email sends POST /api/forgotpassword and returns to login with the success dialog showing. An
 * empty or malformed address shows the error text, sends nothing and keeps the reset page resumed.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J5: reset the password from the login screen. */
public class ResetPasswordFragmentTest extends RunningApp {
    @Test
    public void aResetIsConfirmedAndLeadsBackToLogin() throws Exception {
        openReset();
        type(R.id.reset_password_email, EMAIL);
        click(R.id.reset_password_button);

        awaitResumed(LoginFragment.class);
        assertTrue(sent("POST /api/forgotpassword"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.reset_password_success_dialog_title), dialog.getTitleView().getText().toString());
    }

    @Test
    public void anEmptyOrMalformedEmailShowsTheErrorAndSendsNothing() throws Exception {
        openReset();
        // Both bad inputs are tried in one session, so the later check covers both of them
        // reaching the backend.
        for (String email : new String[] {"", "demo@"}) {
            type(R.id.reset_password_email, email);
            click(R.id.reset_password_button);
            assertEquals(activity.getString(R.string.reset_password_error_text), message());
        }
        assertFalse(sent("POST /api/forgotpassword"));
        // The reset page is still resumed, so the error caused no navigation.
        assertTrue(fragment(ResetPasswordFragment.class).isResumed());
    }

    /**
     * Each test must call this first. It starts the app logged out and returns once the reset
     * fragment is resumed.
     */
    private void openReset() throws Exception {
        start();
        awaitResumed(InitialFragment.class);
        click(R.id.initial_login_button);
        awaitResumed(LoginFragment.class);
        click(R.id.login_forgot_password_button);
        awaitResumed(ResetPasswordFragment.class);
    }
}
