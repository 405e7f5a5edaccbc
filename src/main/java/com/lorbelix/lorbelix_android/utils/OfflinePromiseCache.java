/*
 * PromiseCache whose recovery data is the JSON form of the cached result, typed by the class given
 * to the constructor. It recovers only from network errors flagged as offline, and it saves
 * recovery data for every key and value.
 */
package com.lorbelix.lorbelix_android.utils;

import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.errors.NetworkError;

import java.io.File;

public class OfflinePromiseCache<T> extends PromiseCache {
    private final Class<T> objectClass;

    public OfflinePromiseCache(Class<T> objectClass, File folder, long maxSize, long timeoutInSeconds) {
        super(folder, maxSize, timeoutInSeconds);
        this.objectClass = objectClass;
    }

    @Override
    public boolean shouldRecoverFromError(String key, Object error) {
        return error != null && error instanceof NetworkError &&
                ((NetworkError)error).isOfflineError();
    }

    @Override
    public String serializeRecoveryData(String key, Object data) {
        return Utils.toJson(data);
    }

    @Override
    public Object deserializeRecoveryData(String key, String data) {
        // The first character of the trimmed text picks the parser: a leading [ is read as a list
        // of objectClass, and anything else as a single object. An all-blank string makes charAt
        // throw StringIndexOutOfBoundsException.
        data = data.trim();

        if (data.charAt(0) == '[') {
            return Utils.fromJsonArray(data, objectClass);
        } else {
            return Utils.fromJson(data, objectClass);
        }
    }

    @Override
    public boolean shouldSaveRecoveryData(String key, Object data) {
        return true;
    }
}
