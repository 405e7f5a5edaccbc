/*
 * Checks two helpers in Utils that the rest of the app leans on. The first test parses a profile
 * from the backend's snake_case JSON and checks that a clone keeps every field. The second checks
 * that the promise adapter for a Retrofit callback resolves with the raw Response when the call
 * returns no body.
 */
package com.lorbelix.lorbelix_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.lorbelix.lorbelix_android.models.Profile;

import org.junit.Test;

import retrofit.client.Response;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void profileIsReadFromTheBackendKeysAndSurvivesAClone() {
        // The flags come in three shapes: the string "1", a JSON boolean and the string "true".
        // The getters below show that each shape is read as the matching boolean.
        Profile profile = Utils.fromJson("{\"id\":\"u7\",\"display_name\":\"Ann\",\"membership\":\"premium\","
                + "\"can_buy\":\"1\",\"google_subscription\":false,\"subscription_expired\":true,"
                + "\"product_list\":[\"monthly\"],\"goal_list\":[\"relax\"],\"experience_list\":[\"new\"],"
                + "\"lesson_lang_list\":[{\"id\":\"en\"},{\"id\":\"fi\"}],\"can_view_rec\":\"true\"}", Profile.class);
        Profile copy = Utils.clone(profile, Profile.class);

        // Not the same instance, so the clone is a separate object that still carries every field
        // checked below.
        assertNotSame(profile, copy);
        assertEquals("u7", copy.getId());
        assertEquals("Ann", copy.getDisplayName());
        assertEquals("premium", copy.getMembership());
        assertTrue(copy.canBuy());
        assertFalse(copy.isGoogleSubscription());
        assertTrue(copy.hasSubscriptionExpired());
        assertTrue(copy.isCanViewRec());
        // The JSON has no can_attend_live key, so the flag keeps its default of false.
        assertFalse(copy.isCanAttendLive());
        assertEquals(Arrays.asList("monthly"), copy.getProductList());
        assertEquals(Arrays.asList("relax"), copy.getGoalList());
        // Index 1 checks that the nested language objects keep their order, not just their count.
        assertEquals("fi", copy.getLessonLangList().get(1).getId());
        // A null input gives an empty list rather than null, so callers can iterate the result
        // without a null check.
        assertEquals(0, Utils.fromJsonArray(null, Profile.class).size());
    }

    @Test
    public void aCallWithNoBodyResolvesWithTheResponse() {
        Promise.Deferred deferred = Promise.defer();
        // A 204 with a null body, the shape of a call that returns nothing.
        Response response = new Response("http://127.0.0.1:8080/api/feedback", 204, "No Content", Collections.emptyList(), null);
        Utils.<Void>promisifiedRetrofitCallback(deferred).success(null, response);
        // The main looper is drained before the check, so anything the callback posted there has
        // run.
        shadowOf(getMainLooper()).idle();

        // With no body, the promise holds the Response itself, not the null body.
        assertSame(response, deferred.promise.getValue());
    }
}
