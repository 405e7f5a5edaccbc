/*
 * Robolectric tests of the app's start, drawn with native graphics. Without a stored session, a
 * launcher start reaches the landing screen under the startup fragment. After a login and a
 * stopped activity, a new start goes straight to the live lessons page inside the main fragment.
 * Each test saves a picture of the screen it reaches.
 */
package com.lorbelix.lorbelix_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorbelix.lorbelix_android.fragments.InitialFragment;
import com.lorbelix.lorbelix_android.fragments.LiveLessonsMainPageFragment;
import com.lorbelix.lorbelix_android.fragments.MainFragment;
import com.lorbelix.lorbelix_android.fragments.StartupFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, both ways; also the README's start command, which keeps the pictures of the
 * screens it reaches in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends RunningApp {
    @Test
    public void loggedOutItShowsTheLandingScreen() throws Exception {
        start();
        awaitResumed(InitialFragment.class);

        assertTrue(activity.isTopFragment(StartupFragment.class));
        for (int id : new int[] {R.id.initial_login_button, R.id.initial_sign_up_button, R.id.initial_try_free_lesson_button}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertNotNull(view(R.id.startup_video_background));
        picture("start-logged-out");
    }

    @Test
    public void withAStoredSessionItOpensTheLiveLessonsWithTheDrawer() throws Exception {
        startLoggedIn();
        // Stopping keeps the stored session cookie, so the next start reads it as a returning
        // member's.
        stopActivity();

        start();
        awaitResumed(LiveLessonsMainPageFragment.class);

        assertTrue(activity.isTopFragment(MainFragment.class));
        assertNotNull(view(R.id.main_drawer));
        picture("start-logged-in");
        String session = activity.getPreferenceService().getSessionCookie();
        // No logged line, the REST log included, may hold the session cookie's value.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the request log shows the session", item.msg.contains(session));
        }
    }
}
