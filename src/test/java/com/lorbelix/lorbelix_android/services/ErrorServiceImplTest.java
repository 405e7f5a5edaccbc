/*
 * Checks that a 401 on a user call logs the member out. The backend is restarted with no sessions,
 * then the history page is opened. The app must end on the landing screen with no stored login.
 */
package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.fragments.InitialFragment;
import com.lorbelix.lorbelix_android.fragments.StartupFragment;

import org.junit.Test;

import backend.BackendServer;

/** J37: a user call the server answers with 401 logs the user out. */
public class ErrorServiceImplTest extends RunningApp {
    @Test
    public void aSessionTheServerForgotEndsOnTheLandingScreen() throws Exception {
        startLoggedIn();
        // A restarted server knows no session.
        backend.stop();
        // A fresh server on the same port, 8080, knows no sessions, so the next user call is
        // answered with 401.
        backend = BackendServer.start(8080);

        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);

        awaitResumed(InitialFragment.class);
        // The startup fragment must be on top and the stored login cleared.
        assertTrue(activity.isTopFragment(StartupFragment.class));
        assertFalse(activity.getPreferenceService().isUserLoggedIn());
    }
}
