package com.lorbelix.lorbelix_android.utils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;

@SuppressWarnings("unused")
public class WeakEventListener<T> {

    private final WeakReference<T> object;
    private final EventBus eventBus;

    /** You MUST either call register() or unregister() during onStart()/onStop() for this to work!*/
    public WeakEventListener(T object, EventBus eventBus) {
        // An inner class that is not static holds a hidden reference to its enclosing instance,
        // which would defeat the weak reference. Anonymous subclasses fail this check as well; a
        // top-level class has no enclosing instance and passes.
        if (getClass().getEnclosingClass() != null && !Modifier.isStatic(getClass().getModifiers())) {
            throw new IllegalStateException("WeakEventListener must be a static class to avoid memory leaks");
        }

        this.object = new WeakReference<>(object);
        this.eventBus = eventBus;
    }

    public T getStrongReference() {
        return object.get();
    }

    public void register() {
        // Guarded so repeated register or unregister calls from lifecycle callbacks do not throw.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    public void unregister() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * Unregisters itself once the target has been collected, the first time any event arrives
     * after that.
     */
    public void onEvent(Object event) {
        final T target = getStrongReference();

        if (target == null) {
            unregister();
        }
    }
}
