package com.lorbelix.lorbelix_android.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public abstract class WeakRunnable<T> implements Runnable {

    private final WeakReference<T> object;
    private final Handler handler;
    private final int interval;

    /**
     * Creates a runnable that runs on the provided handler at the specified interval.
     * You can start and stop this runnable, just remember to stop it or you'll generate
     * a memory leak.
     */
    public WeakRunnable(T object, Handler handler, int interval) {
        // The same static check as in WeakEventListener: a hidden outer reference would keep the
        // target alive.
        if (getClass().getEnclosingClass() != null && !Modifier.isStatic(getClass().getModifiers())) {
            throw new IllegalStateException("WeakRunnable must be a static class to avoid memory leaks");
        }

        this.object = new WeakReference<>(object);
        this.handler = handler;
        this.interval = interval;
    }

    /**
     * Do not override "run"--instead override run(T object)
     */
    @Override
    public final void run() {
        final T target = object.get();

        if (target == null) {
            // Once the target is gone the loop stops by itself and nothing is posted again.
            handler.removeCallbacks(this);
            return;
        }

        run(target);
        // Removing before posting keeps only one pending callback, even if run is also called
        // directly.
        handler.removeCallbacks(this);
        handler.postDelayed(this, interval);
    }

    protected abstract void run(T object);

    /**
     * Starts this runnable on the calling thread. The first call will be made
     * immediately, the next after the set interval.
     */
    public void start() {
        // Runs at once on the calling thread, not on the handler; later runs happen on the
        // handler's thread every interval milliseconds.
        run();
    }

    public void stop() {
        handler.removeCallbacks(this);
    }
}
