package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

/**
 * J4: the Facebook buttons of the login and sign-up screens. Facebook's own sign-in can't be
 * reached here, so the run answers the SDK's sign-in activity as it would answer: with the
 * request it was started with and an access token, or cancelled.
 */
public class FacebookLoginTest extends RunningApp {
    @Test
    public void theLoginScreensButtonLogsInAndACancelledDialogChangesNothing() throws Exception {
        start();
        awaitLandingScreen();
        click(R.id.initial_login_button);
        awaitResumed(LoginFragment.class);

        click(R.id.login_facebook_button);
        // A cancelled sign-in leaves the login screen in place and sends no Facebook sign-up.
        answerFacebook(false);
        assertTrue(fragment(LoginFragment.class).isResumed());
        assertFalse(sent("POST /api/fbsignup"));

        click(R.id.login_facebook_button);
        answerFacebook(true);
        awaitResumed(MainFragment.class);
        // An accepted sign-in goes through the same sign-up call before the main screen opens.
        assertTrue(sent("POST /api/fbsignup"));
        assertTrue(activity.getPreferenceService().isUserLoggedIn());
    }

    @Test
    public void theSignUpScreensButtonSignsUpAndLogsIn() throws Exception {
        start();
        openNewAccount();

        click(R.id.new_account_facebook_button);
        answerFacebook(true);
        awaitResumed(MainFragment.class);
        assertTrue(sent("POST /api/fbsignup"));
    }

    /** Facebook's sign-in outlives the app in the SDK; the next test starts signed out of it. */
    @After
    public void signOutOfFacebook() {
        LoginManager.getInstance().logOut();
    }

    /** Ends the Facebook sign-in activity the button started: signed in with a token, or cancelled. */
    private void answerFacebook(boolean signedIn) throws Exception {
        // The button starts the SDK's sign-in activity for a result. Its intent is what gets
        // answered here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        Intent data = null;
        if (signedIn) {
            // LoginClient and its Request and Result are package-private parts of the SDK.
            Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            // The token expires an hour from now: 3,600,000 ms.
            AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "10001",
                    Collections.singleton("public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    new Date(System.currentTimeMillis() + 3_600_000L), new Date(), null);
            // createTokenResult is not public, so it is found by reflection and made accessible
            // before the call.
            Method result = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            result.setAccessible(true);
            data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        }
        // RESULT_CANCELED with no data is the cancel case. RESULT_OK carries the token result.
        shadowOf(activity).receiveResult(started.intent, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // Lets the SDK's callbacks and the screen change run before the test checks them.
        idle();
    }
}
