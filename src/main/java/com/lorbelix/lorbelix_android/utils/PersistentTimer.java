/*
 * One-shot timer that runs its action on the main thread after timeoutMillis and can be carried
 * across state save and restore. Time is measured with elapsedRealtime from the first start call,
 * so the clock keeps running while the timer is paused. pause only cancels the pending callback,
 * and resume reposts it for the time left. save and load use Bundle keys prefixed with name, so
 * two timers sharing one Bundle need different names.
 */
package com.lorbelix.lorbelix_android.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class PersistentTimer {
    /**
     * Long.MAX_VALUE marks a timer that has not been started. Elapsed and remaining times mean
     * something only after start has replaced it.
     */
    private final static long NOT_STARTED = Long.MAX_VALUE;
    private final static Handler HANDLER = new Handler(Looper.getMainLooper());

    private final String name;
    private final long timeoutMillis;
    private final Runnable action;
    private long startTimestamp = NOT_STARTED;
    private boolean fired = false;

    public PersistentTimer(String name, final long timeoutMillis, final Runnable action) {
        this.name = name;
        this.timeoutMillis = timeoutMillis;
        // Wraps the caller's action so it runs at most once, even if resume posts it again after
        // it has fired.
        this.action = new Runnable() {
            @Override
            public void run() {
                if (!fired) {
                    fired = true;
                    action.run();
                }
            }
        };
    }

    public void start() {
        // Calls after the first one do nothing, so the original start time is kept.
        if (!isStarted()) {
            startTimestamp = SystemClock.elapsedRealtime();
            resume();
        }
    }

    public void pause() {
        HANDLER.removeCallbacks(action);
    }

    public void resume() {
        // Overdue time is clamped to zero, so the action runs on the next pass of the main looper.
        // Example: a 30,000 ms timeout started at 100,000 ms and resumed at 125,000 gets 5,000 ms;
        // resumed at 140,000 it gets 0.
        long remaining = Math.max(getRemainingTime(), 0);
        if (isStarted() && !fired) {
            HANDLER.removeCallbacks(action);
            HANDLER.postDelayed(action, remaining);
        }
    }

    /**
     * Restores only the fields; the caller must call resume afterwards to repost the callback.
     */
    public void load(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fired = savedInstanceState.getBoolean(name + "_fired", fired);
            startTimestamp = savedInstanceState.getLong(name + "_startTimestamp", startTimestamp);
        }
    }

    public void save(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(name + "_fired", fired);
            outState.putLong(name + "_startTimestamp", startTimestamp);
        }
    }

    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startTimestamp;
    }

    public long getRemainingTime() {
        return timeoutMillis - getElapsedTime();
    }

    public boolean isStarted() {
        return startTimestamp != NOT_STARTED;
    }
}
