/*
 * Checks that a WeakEventListener registers and unregisters itself on a greenrobot EventBus. It
 * also checks that creating an anonymous subclass, which keeps a reference to the enclosing test,
 * throws IllegalStateException.
 */
package com.lorbelix.lorbelix_android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeakEventListenerTest {
    @Test
    public void onlyAnInnerClassThatHoldsItsOuterObjectIsRefused() {
        EventBus bus = new EventBus();
        WeakEventListener<String> listener = new WeakEventListener<>("card", bus);
        listener.register();
        assertTrue(bus.isRegistered(listener));
        listener.unregister();
        assertFalse(bus.isRegistered(listener));

        try {
            // The empty braces make an anonymous subclass, so fail runs only if its construction
            // does not throw.
            new WeakEventListener<String>("card", bus) {
            };
            fail("an anonymous listener keeps its outer object");
        } catch (IllegalStateException expected) {
        }
    }
}
