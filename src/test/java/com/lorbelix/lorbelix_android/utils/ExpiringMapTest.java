/*
 * Checks ExpiringMap's lifetime rules with a 1000 ms lifetime. A key never put counts as expired,
 * and an entry stays live up to and including its deadline. get still returns an expired value,
 * put renews an entry and remove makes it expired again.
 */
package com.lorbelix.lorbelix_android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpiringMapTest {
    @Test
    public void anEntryExpiresAfterItsTimeAndAPutRenewsIt() {
        ExpiringMap<String, String> map = new ExpiringMap<>(1000);
        assertTrue("a key never put counts as expired", map.isExpired("lessons"));

        map.put("lessons", "a");
        // Robolectric's SystemClock is simulated, so sleep advances it by exactly this many
        // milliseconds without waiting.
        SystemClock.sleep(1000);
        assertFalse("live at exactly its deadline", map.isExpired("lessons"));
        SystemClock.sleep(1);
        assertTrue(map.isExpired("lessons"));
        assertEquals("an expired entry is kept for its callers", "a", map.get("lessons"));

        map.put("lessons", "b");
        assertFalse(map.isExpired("lessons"));
        map.remove("lessons");
        assertTrue(map.isExpired("lessons"));
    }
}
