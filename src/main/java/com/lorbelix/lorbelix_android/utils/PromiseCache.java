package com.lorbelix.lorbelix_android.utils;

import com.jakewharton.disklrucache.DiskLruCache;
import com.lorbelix.lorbelix_android.Promise;

import java.io.File;

public class PromiseCache {

    public interface Operation {

        Promise run();
    }

    private final DiskLruCache recoveryCache;
    private final ExpiringMap<String, Promise> cache;

    public PromiseCache(File recoveryCacheDirectory, long maxSize, long timeoutInSeconds) {
        try {
            // One value slot per entry; the files are only read back when an operation fails and
            // recovery is allowed.
            recoveryCache = DiskLruCache.open(recoveryCacheDirectory, 1, 1, maxSize);
            // Converted to milliseconds, e.g. a 60 second timeout becomes 60000.
            cache = new ExpiringMap<>(timeoutInSeconds * 1000);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public void clear() {
        cache.clear();
    }

    public void clear(String cacheKey) {
        cache.remove(cacheKey);
    }

    /**
     * (on multi-thread environments) If the cache has expired as of right now, the contained data will immediately be removed
     * from the cache, but the fresh data might not reach the caller of this method if it was queried during or before the
     * initial request. The next call to this method however will have the fresh data in the cache, unless the cached data has
     * expired in the meantime. No data however can be given to any caller that would be responsible for the operation in that
     * case, they'll each get the fresh data upon invocation of this method.
     *
     * @param operation a callback that will execute a task and give or reject a value.
     * @return the result of the operation, immediately, if available, or a new promise associated to the next result.
     */
    public Promise executeCached(String cacheKey, Operation operation) {
        final Promise current = cache.get(cacheKey);

        // Only an expired or absent entry starts a new operation; callers that arrive before
        // expiry share the same stored promise.
        if (cache.isExpired(cacheKey)) {
            cache.put(cacheKey, runOperation(cacheKey, operation));

            // With nothing previously cached, this caller gets the new promise; otherwise it gets
            // the stale one while the new one is stored for later calls.
            if (current == null) {
                return cache.get(cacheKey);
            }
        }

        return current;
    }

    private Promise runOperation(final String cacheKey, final Operation operation) {
        // Chain order matters: successes may be written to disk, failures may fall back to the
        // disk copy, and any failure remaining after that evicts the entry.
        return operation.run().then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                return shouldSaveRecoveryData(cacheKey, value) ? writeToFileCache(cacheKey, value) : value;
            }
        }).error(new Promise.Callback() {
            @Override
            public Object run(final Object error) {
                if (shouldRecoverFromError(cacheKey, error)) {
                    return readFromFileCache(cacheKey).then(new Promise.Callback<Object>() {
                        @Override
                        public Object run(Object value) throws Throwable {
                            // A missing or unreadable recovery copy comes back as null, so the
                            // original error is passed on rather than a null value.
                            return value == null ? Promise.reject(error) : value;
                        }
                    });
                }

                return Promise.reject(error);
            }
        }).error(new Promise.Callback() {
            @Override
            public Object run(Object error) throws Throwable {
                // Evicting a failed promise makes the next executeCached call retry instead of
                // serving the rejection until it expires.
                PromiseCache.this.clear(cacheKey);
                return Promise.reject(error);
            }
        }).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object value) throws Throwable {
                return value;
            }
        });
    }

    private Promise writeToFileCache(final String cacheKey, final Object value) {
        return new PromiseAsyncTask<Void, Void, Object>() {
            @Override
            public Object runInBackground(Void... Params) throws Throwable {
                DiskLruCache.Editor editor = null;
                try {
                    // edit returns null when the entry is already being edited, in which case this
                    // write is skipped.
                    editor = recoveryCache.edit(cacheKey);

                    if (editor != null) {
                        editor.set(0, serializeRecoveryData(cacheKey, value));
                        editor.commit();
                    }
                } catch (Throwable throwable) {
                    // Error silently, a cache failure is not catastrophic. An open edit is aborted,
                    // so the entry is not left locked.
                    if (editor != null) {
                        editor.abortUnlessCommitted();
                    }
                }

                // The value is always passed through, even when saving it failed.
                return value;
            }
        }.run();
    }

    private Promise readFromFileCache(final String cacheKey) {
        return new PromiseAsyncTask<Void, Void, Object>() {
            @Override
            public Object runInBackground(Void... Params) throws Throwable {
                Object value = null;
                DiskLruCache.Snapshot snapshot = null;

                try {
                    snapshot = recoveryCache.get(cacheKey);

                    if (snapshot != null) {
                        final String serialized = snapshot.getString(0);
                        if (serialized != null) {
                            value = deserializeRecoveryData(cacheKey, serialized);
                        }
                    }
                } catch (Throwable throwable) {
                    // A failed read yields null.
                } finally {
                    // The snapshot is closed on every path so the cache entry is not left open.
                    if (snapshot != null) {
                        snapshot.close();
                    }
                }

                return value;
            }
        }.run();
    }

    /**
     * The four hooks below default to no recovery; subclasses override them to turn on the disk
     * fallback and choose the format.
     */
    public Object deserializeRecoveryData(String key, String data) {
        return null;
    }

    public String serializeRecoveryData(String key, Object data) {
        return null;
    }

    public boolean shouldRecoverFromError(String key, Object error) {
        return false;
    }

    public boolean shouldSaveRecoveryData(String key, Object data) {
        return false;
    }
}
