/*
 * Fills the sign-up form and creates the account. It then expects a POST /api/signup, the live
 * lessons page resumed within the main screen, and a logged-in state.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertTrue;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;

/** J7: create an account with email and password. */
public class NewAccountFragmentTest extends RunningApp {
    @Test
    public void aNewAccountIsLoggedInOnTheLiveLessons() throws Exception {
        start();
        openNewAccount();

        type(R.id.new_account_name, "New Member");
        type(R.id.new_account_email, "new@lorbelix.test");
        type(R.id.new_account_password, "secret12");
        click(R.id.new_account_create_button);

        // Awaited first so the assertions run only after sign-up has finished.
        awaitResumed(LiveLessonsMainPageFragment.class);
        assertTrue(sent("POST /api/signup"));
        assertTrue(activity.isTopFragment(MainFragment.class));
        assertTrue(activity.getPreferenceService().isUserLoggedIn());
    }
}
