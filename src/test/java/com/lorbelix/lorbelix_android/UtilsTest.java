package com.lorbelix.lorbelix_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorbelix.lorbelix_android.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void profileIsReadFromTheBackendKeysAndSurvivesAClone() {
        Profile profile = Utils.fromJson("{\"id\":\"u7\",\"display_name\":\"Ann\",\"membership\":\"premium\","
                + "\"can_buy\":\"1\",\"google_subscription\":false,\"subscription_expired\":true,"
                + "\"product_list\":[\"monthly\"],\"goal_list\":[\"relax\"],\"experience_list\":[\"new\"],"
                + "\"lesson_lang_list\":[{\"id\":\"en\"},{\"id\":\"fi\"}],\"can_view_rec\":\"true\"}", Profile.class);
        Profile copy = Utils.clone(profile, Profile.class);

        assertNotSame(profile, copy);
        assertEquals("u7", copy.getId());
        assertEquals("Ann", copy.getDisplayName());
        assertEquals("premium", copy.getMembership());
        assertTrue(copy.canBuy());
        assertFalse(copy.isGoogleSubscription());
        assertTrue(copy.hasSubscriptionExpired());
        assertTrue(copy.isCanViewRec());
        assertFalse(copy.isCanAttendLive());
        assertEquals(Arrays.asList("monthly"), copy.getProductList());
        assertEquals(Arrays.asList("relax"), copy.getGoalList());
        assertEquals("fi", copy.getLessonLangList().get(1).getId());
        assertEquals(0, Utils.fromJsonArray(null, Profile.class).size());
    }
}
