/*
 * Unit tests of how Promise chains settle on the main looper. Values flow through then callbacks,
 * and a throw or a returned rejection jumps to the next error callback. Chains may start on
 * promises that are already settled, all gathers values in input order, and resolve adopts a
 * nested promise. A shared list records each callback's tag and value, so each test checks the
 * order of calls after idling the looper.
 */
package com.lorbelix.lorbelix_android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromiseTest {
    /**
     * Filled by the callbacks in the order they run; JUnit makes a new instance for each test, so
     * each starts empty.
     */
    private final List<Object> seen = new ArrayList<>();

    /**
     * Records tag:value and returns the value unchanged, so the chain carries it on.
     */
    private Promise.Callback<Object> record(final String tag) {
        return new Promise.Callback<Object>() {
            @Override
            public Object run(Object value) {
                seen.add(tag + ":" + value);
                return value;
            }
        };
    }

    @Test
    public void thenPassesValuesAlongAndAThrowSkipsToTheErrorCallback() {
        Promise.Deferred deferred = Promise.defer();
        deferred.promise.then(new Promise.Callback<Integer>() {
            @Override
            public Object run(Integer value) {
                // Resolving with 1 makes this return 2, which record("then") logs as then:2.
                return value + 1;
            }
        }).then(record("then")).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                // The throw skips the next then and reaches the error callback with the exception,
                // whose message is boom.
                throw new IllegalStateException("boom");
            }
        }).then(record("skipped")).error(new Promise.Callback<Object>() {
            @Override
            public Object run(Object value) {
                seen.add("error:" + ((Throwable) value).getMessage());
                return null;
            }
        });

        deferred.resolve(1);
        assertTrue("a deferred settles on the main looper, not at once", seen.isEmpty());
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("then:2", "error:boom"), seen);
    }

    @Test
    public void aRethrowReachesLaterErrorCallbacks() {
        Promise.Deferred deferred = Promise.defer();
        // This handler takes only a NumberFormatException, so the string rejection passes it by.
        deferred.promise.error(NumberFormatException.class, new Promise.Callback<NumberFormatException>() {
            @Override
            public Object run(NumberFormatException value) {
                seen.add("wrong class");
                return null;
            }
        }).error(new Promise.Callback<Object>() {
            @Override
            public Object run(Object value) {
                seen.add("first:" + value);
                // Returning a rejected promise keeps the chain rejected with again, past the then,
                // down to the second error callback.
                return Promise.reject("again");
            }
        }).then(record("skipped")).error(record("second"));

        deferred.reject("network");
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("first:network", "second:again"), seen);
    }

    @Test
    public void aChainStartedOnASettledPromisePassesItsValueOn() {
        Promise.reject("offline").then(record("skipped")).error(record("rejected"));
        Promise.resolve("done").error(record("skipped")).then(record("fulfilled"));
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("rejected:offline", "fulfilled:done"), seen);
    }

    @Test
    public void allKeepsTheInputOrderAndTheFirstRejectionWins() {
        Promise.Deferred slow = Promise.defer();
        // Mixes a pending deferred, a plain value and a settled promise; the result lists a, 5 and
        // c in that order.
        Promise.all(slow.promise, 5, Promise.resolve("c")).then(record("all"));
        Promise.Deferred failing = Promise.defer();
        // The second member never settles, yet the rejection of the first rejects the whole.
        Promise.all(Arrays.asList(failing.promise, Promise.defer().promise)).then(record("skipped")).error(record("rejected"));

        slow.resolve("a");
        failing.reject("offline");
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("all:[a, 5, c]", "rejected:offline"), seen);
    }

    @Test
    public void resolveUnwrapsANestedPromiseAndSettlesOnlyOnce() {
        Promise.Deferred inner = Promise.defer();
        Promise outer = Promise.resolve(inner.promise);
        outer.then(record("outer"));

        inner.resolve("value");
        // This second settle is ignored, and the deferred keeps the value.
        inner.reject("ignored");
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("outer:value"), seen);
        assertEquals("value", outer.getValue());
        assertNull(Promise.resolve(null).getValue());
    }
}
