/*
 * Checks logging in by email and password. A success keeps the session cookie from before login,
 * and a freshly fetched profile carries the email. An empty field shows the error and sends no
 * POST /api/login. A wrong password shows the same error after the request, and the login screen
 * stays.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.models.Profile;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** J3: log in with email and password. */
public class LoginFragmentTest extends RunningApp {
    @Test
    public void loggingInKeepsTheSampleSessionWhichTheServerThenKnowsAsTheUser() throws Exception {
        start();
        // The landing screen's sample call opened an anonymous session.
        awaitLandingScreen();
        // Captured before login so the assertion below can show that the same session continues.
        String anonymous = activity.getPreferenceService().getSessionCookie();

        logIn(EMAIL, PASSWORD);
        awaitResumed(MainFragment.class);

        assertTrue(activity.isTopFragment(MainFragment.class));
        assertTrue(activity.getPreferenceService().isUserLoggedIn());
        assertEquals(anonymous, activity.getPreferenceService().getSessionCookie());
        // Cleared so the profile comes from a new request rather than a cached copy.
        activity.getProfileService().clearCache();
        // The callback runs later, so the value is handed out through this reference and polled by
        // await.
        final AtomicReference<Profile> profile = new AtomicReference<>();
        activity.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile value) {
                profile.set(value);
                return null;
            }
        });
        await(() -> profile.get() != null);
        assertEquals(EMAIL, profile.get().getEmail());
    }

    @Test
    public void anEmptyFieldShowsTheErrorAndSendsNothing() throws Exception {
        start();
        logIn(EMAIL, "");

        // Asserted without waiting, so the error must already be set when logIn returns.
        assertEquals(activity.getString(R.string.login_error_text), message());
        assertFalse(sent("POST /api/login"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheError() throws Exception {
        start();
        logIn(EMAIL, "wrong");

        await(() -> message() != null);
        assertEquals(activity.getString(R.string.login_error_text), message());
        assertTrue(sent("POST /api/login"));
        assertTrue(fragment(LoginFragment.class).isResumed());
        assertFalse(activity.getPreferenceService().isUserLoggedIn());
    }
}
