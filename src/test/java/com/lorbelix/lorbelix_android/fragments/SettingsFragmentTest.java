package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;

/** J37: log out from Settings. */
public class SettingsFragmentTest extends RunningApp {
    @Test
    public void logoutEndsTheSessionOnTheLandingScreen() throws Exception {
        startLoggedIn();
        String session = activity.getPreferenceService().getSessionCookie();
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        await(() -> fragment(SettingsFragment.class) != null && fragment(SettingsFragment.class).isResumed());

        click(R.id.settings_logout_button);

        await(() -> fragment(InitialFragment.class) != null && fragment(InitialFragment.class).isResumed());
        assertTrue(activity.isTopFragment(StartupFragment.class));
        assertFalse(activity.getPreferenceService().isUserLoggedIn());
        assertNotEquals(session, activity.getPreferenceService().getSessionCookie());
    }
}
