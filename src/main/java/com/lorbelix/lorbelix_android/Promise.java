/*
 * Implements a chainable promise that settles exactly once. then and error create child promises;
 * each child either waits in its parent's children list or is settled straight away from the
 * parent's stored outcome. When a parent settles, commitState passes its outcome down to every
 * waiting child. Each child runs only the callback that matches the outcome. The callback's return
 * value, the later outcome of a promise it returns, or a Throwable it throws becomes the child's
 * own outcome. resolve_ and reject_ post their settle step to the main thread, while the static
 * resolve and reject settle on the caller's thread.
 */
package com.lorbelix.lorbelix_android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class Promise {
    /**
     * Main-looper handler. resolve_, reject_ and delay post here, so promises settled through them
     * change state and run callbacks on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Promises created by then or error while this one was pending. commitState settles them and
     * then clears the list.
     */
    private final ArrayList<Promise> children = new ArrayList<>();
    /**
     * At most one of the two callbacks ever runs: moveToStateImpl picks the one that matches the
     * outcome and nulls both before calling it. A missing callback lets the outcome pass through
     * unchanged.
     */
    private Callback fulfillCallback;
    private Callback rejectCallback;
    /**
     * Fulfilled result or rejection reason; it has meaning only once state has left Pending.
     */
    private Object value;
    private State state = State.Pending;
    /**
     * Set by the first moveToState call, so any later resolve or reject is ignored, even while the
     * first is still waiting on a nested promise.
     */
    private boolean moveToStateCalled = false;

    private Promise(Callback fulfillCallback, Callback rejectCallback)
    {
        this.fulfillCallback = fulfillCallback;
        this.rejectCallback = rejectCallback;
    }

    public static Deferred defer() {
        // Starts pending with no callbacks; only the returned Deferred can settle it.
        return new Deferred(new Promise(null, null));
    }

    public static Promise resolve(Object result) {
        Promise promise = new Promise(null, null);
        // Settles synchronously on the calling thread, not through the handler. A Promise argument
        // is adopted, so the result takes that promise's outcome.
        promise.moveToState(State.Fulfilled, result);
        return promise;
    }

    public static Promise reject(Object value) {
        Promise promise = new Promise(null, null);
        // As in resolve, a Promise argument is adopted rather than stored as the reason.
        promise.moveToState(State.Rejected, value);
        return promise;
    }

    public static Promise delay(long delayMillis) {
        final Promise promise = new Promise(null, null);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fulfils with null once delayMillis has passed, on the main thread.
                promise.resolve_(null);
            }
        }, delayMillis);
        return promise;
    }

    public static Promise all(final Object ...promisesOrValues) {
        final List<?> promisesOrValues_;
        // A lone List argument is unpacked into the elements to wait for, so all(list) behaves
        // like all(a, b).
        if (promisesOrValues.length == 1 && promisesOrValues[0] instanceof List) {
            promisesOrValues_ = (List<?>)promisesOrValues[0];
        } else {
            promisesOrValues_ = Arrays.asList(promisesOrValues);
        }
        final Promise allPromise = new Promise(null, null);
        // Keyed by argument index, so results.values() lists outcomes in argument order rather
        // than completion order. Example: all(p, 5) with p pending first stores {1:5}. When p
        // fulfils with "a", the map becomes {0:"a",1:5} and the result fulfils with ["a", 5].
        final TreeMap<Integer, Object> results = new TreeMap<>();
        if (promisesOrValues_.size() == 0) {
            ArrayList<Object> zeroList = new ArrayList<>();
            // No inputs: fulfils with an empty list on a later main-loop turn.
            allPromise.resolve_(zeroList);
        } else {
            for (int i = 0; i < promisesOrValues_.size(); i++) {
                final int idx = i;
                if (promisesOrValues_.get(i) instanceof Promise) {
                    final Promise promise = (Promise)promisesOrValues_.get(i);
                    if (promise.isPending()) {
                        promise.then(new Callback<Object>() {
                            @Override
                            public Object run(Object value) {
                                results.put(idx, value);
                                if (results.size() == promisesOrValues_.size()) {
                                    allPromise.moveToState(State.Fulfilled, new ArrayList<>(results.values()));
                                }
                                return null;
                            }
                        }).error(new Callback<Object>() {
                            @Override
                            public Object run(Object value) {
                                // Because moveToState is one-shot, the first rejection to reach it
                                // decides the result and later outcomes are dropped.
                                allPromise.moveToState(State.Rejected, value);
                                return null;
                            }
                        });
                    } else if (promise.isRejected()) {
                        // An already rejected element rejects the result with its reason. The loop
                        // still goes on, but only the first settle to reach moveToState counts.
                        allPromise.reject_(promise.getValue());
                    } else {
                        // Already fulfilled elements and plain values are stored at once. If every
                        // element was ready, the result fulfils inside this loop.
                        results.put(i, promise.getValue());
                        if (results.size() == promisesOrValues_.size()) {
                            allPromise.resolve_(new ArrayList<>(results.values()));
                        }
                    }
                } else {
                    results.put(i, promisesOrValues_.get(i));
                    if (results.size() == promisesOrValues_.size()) {
                        allPromise.resolve_(new ArrayList<>(results.values()));
                    }
                }
            }
        }
        return allPromise;
    }

    /**
     * Pending: the child waits in children. Fulfilled: the child is fed the value. Rejected: the
     * child is rejected with the same value, so a later error callback sees it.
     */
    public synchronized <T> Promise then(Callback<T> fulfillCallback) {
        Promise promise = new Promise(fulfillCallback, null);
        if (state == State.Pending) {
            children.add(promise);
        } else if (state == State.Fulfilled) {
            // A settled parent posts the child's settle step instead of running it now, so the
            // callback runs on the main thread after then has returned.
            promise.resolve_(value);
        } else {
            promise.reject_(value);
        }
        return promise;
    }

    /**
     * Mirror of then: a child added after fulfilment is fulfilled with the same value.
     */
    public synchronized Promise error(Callback rejectCallback) {
        Promise promise = new Promise(null, rejectCallback);
        if (state == State.Pending) {
            children.add(promise);
        } else if (state == State.Rejected) {
            promise.reject_(value);
        } else {
            promise.resolve_(value);
        }
        return promise;
    }

    /**
     * Replaces the fulfilled value with the given one. A rejection passes through untouched, since
     * the child has no reject callback.
     */
    public Promise thenReturn(final Object value) {
        return then(new Callback<Object>() {
            @Override
            public Object run(Object ignored) throws Throwable {
                return value;
            }
        });
    }

    /**
     * Handles only rejection reasons that are instances of errorClass or of its subclasses. Any
     * other reason, null included, is returned as an already rejected promise. moveToStateImpl
     * commits that promise's outcome, so the rejection carries on to the next error handler.
     */
    public <T> Promise error(final Class<T> errorClass, final Callback<T> callback) {
        return error(new Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                if (value != null && errorClass.isAssignableFrom(value.getClass()))
                    return callback.run((T) value);
                else
                    return Promise.reject(value);
            }
        });
    }

    /**
     * Expects the fulfilled value to be a List with at least two elements, such as the result of
     * all; extra elements are ignored. Otherwise the thrown Error is caught in moveToStateImpl and
     * rejects the returned promise with it.
     */
    public<T1, T2> Promise spread(final Spread2<T1, T2> callback) {
        return then(new Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                if (value instanceof List) {
                    List<?> t = (List<?>) value;
                    if (t.size() >= 2) {
                        return callback.run((T1) t.get(0), (T2) t.get(1));
                    }
                }
                throw new Error("cannot spread");
            }
        });
    }

    /**
     * Same as the two-value spread, but needs at least three list elements.
     */
    public<T1, T2, T3> Promise spread(final Spread3<T1, T2, T3> callback) {
        return then(new Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                if (value instanceof List) {
                    List<?> t = (List<?>) value;
                    if (t.size() >= 3) {
                        return callback.run((T1) t.get(0), (T2) t.get(1), (T3) t.get(2));
                    }
                }
                throw new Error("cannot spread");
            }
        });
    }

    /**
     * Needs at least four list elements.
     */
    public<T1, T2, T3, T4> Promise spread(final Spread4<T1, T2, T3, T4> callback) {
        return then(new Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                if (value instanceof List) {
                    List<?> t = (List<?>) value;
                    if (t.size() >= 4) {
                        return callback.run((T1) t.get(0), (T2) t.get(1), (T3) t.get(2), (T4) t.get(3));
                    }
                }
                throw new Error("cannot spread");
            }
        });
    }

    /**
     * Needs at least five list elements.
     */
    public<T1, T2, T3, T4, T5> Promise spread(final Spread5<T1, T2, T3, T4, T5> callback) {
        return then(new Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                if (value instanceof List) {
                    List<?> t = (List<?>) value;
                    if (t.size() >= 5) {
                        return callback.run((T1) t.get(0), (T2) t.get(1), (T3) t.get(2), (T4) t.get(3), (T5) t.get(4));
                    }
                }
                throw new Error("cannot spread");
            }
        });
    }

    public boolean isPending() {
        return state == State.Pending;
    }

    public boolean isFulfilled() {
        return state == State.Fulfilled;
    }

    public boolean isRejected() {
        return state == State.Rejected;
    }

    /**
     * Null while pending; after settling, the result or the rejection reason.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Defers the settle step to the main thread. It is used by then, error, all, delay and
     * Deferred.
     */
    private void resolve_(final Object value) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                moveToState(State.Fulfilled, value);
            }
        });
    }

    private void reject_(final Object value) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                moveToState(State.Rejected, value);
            }
        });
    }

    private void moveToState(State newState, Object newValue) {
        // One-shot gate: only the first call on this promise reaches moveToStateImpl.
        if (!moveToStateCalled) {
            moveToStateCalled = true;
            moveToStateImpl(newState, newValue);
        }
    }

    private void moveToStateImpl(State newState, Object newValue) {
        // A Promise value is adopted first. If it is still pending, this waits for its outcome;
        // otherwise its stored state and value are used. The recursion repeats until it reaches a
        // value that is not a promise.
        if (newValue instanceof Promise) {
            Promise nestedPromise = (Promise)newValue;
            if (nestedPromise.isPending()) {
                nestedPromise.then(new Callback<Object>() {
                    @Override
                    public Object run(Object value) {
                        moveToStateImpl(State.Fulfilled, value);
                        return null;
                    }
                }).error(new Callback<Object>() {
                    @Override
                    public Object run(Object value) {
                        moveToStateImpl(State.Rejected, value);
                        return null;
                    }
                });
            } else {
                moveToStateImpl(nestedPromise.state, nestedPromise.value);
            }
            return;
        }

        Callback callback = (newState == State.Fulfilled) ? fulfillCallback : rejectCallback;
        // Cleared before the call, so neither callback can run a second time.
        fulfillCallback = null;
        rejectCallback = null;

        if (callback != null) {
            try {
                // The callback's return value replaces the incoming value. A thrown Throwable
                // rejects this promise with that Throwable.
                newValue = callback.run(newValue);
            } catch (Throwable e) {
                commitState(State.Rejected, e);
                return;
            }
        }

        // A promise returned by the callback is waited on, and its outcome is committed as it is,
        // without running callbacks again.
        if (newValue instanceof Promise) {
            Promise promise = (Promise)newValue;
            if (promise.isPending()) {
                promise.then(new Callback<Object>() {
                    @Override
                    public Object run(Object value) {
                        commitState(State.Fulfilled, value);
                        return null;
                    }
                }).error(new Callback<Object>() {
                    @Override
                    public Object run(Object value) {
                        commitState(State.Rejected, value);
                        return null;
                    }
                });
            } else {
                commitState(promise.state, promise.value);
            }
        } else if (newState != State.Fulfilled && callback == null) {
            commitState(State.Rejected, newValue);
        } else {
            // Otherwise fulfil. This covers a plain fulfilment, and also a rejection that an error
            // callback handled by returning a non-promise value, which recovers the chain.
            commitState(State.Fulfilled, newValue);
        }
    }

    /**
     * Stores the outcome, then settles every waiting child synchronously on the current thread;
     * each child runs its own callback.
     */
    private void commitState(State newState, Object newValue) {
        value = newValue;
        state = newState;
        for (Promise promise : children) {
            promise.moveToState(state, value);
        }
        children.clear();
    }

    private enum State {
        Pending,
        Fulfilled,
        Rejected,
    }

    /**
     * The returned object becomes the child promise's value. Returning a Promise makes the child
     * wait for it, and throwing rejects the child with the Throwable.
     */
    public interface Callback<T> {
        Object run(T value) throws Throwable;
    }

    public interface Spread2<T1, T2> {
        Object run(T1 v1, T2 v2) throws Throwable;
    }

    public interface Spread3<T1, T2, T3> {
        Object run(T1 v1, T2 v2, T3 v3) throws Throwable;
    }

    public interface Spread4<T1, T2, T3, T4> {
        Object run(T1 v1, T2 v2, T3 v3, T4 v4) throws Throwable;
    }

    public interface Spread5<T1, T2, T3, T4, T5> {
        Object run(T1 v1, T2 v2, T3 v3, T4 v4, T5 v5) throws Throwable;
    }

    public static class Deferred {
        /**
         * The promise that resolve and reject settle; consumers chain on it.
         */
        public final Promise promise;

        private Deferred(Promise promise) {
            this.promise = promise;
        }

        public void resolve(Object result) {
            // Posts to the main thread. Only the first of resolve or reject to run takes effect.
            promise.resolve_(result);
        }

        public void reject(Object result) {
            promise.reject_(result);
        }
    }
}
