/*
 * HashMap that records, for each key, a deadline equal to the put time plus the fixed lifetime.
 * Entries are not removed when they expire, so readers call isExpired to decide whether a stored
 * value is still fresh. Times come from elapsedRealtime, which keeps counting through deep sleep.
 */
package com.lorbelix.lorbelix_android.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class ExpiringMap<K, V> extends HashMap<K, V> {
    private final long expireTime;
    private final Map<K, Long> expiryTimes = new HashMap<>();

    public ExpiringMap(long time) {
        this.expireTime = time;
    }

    @Override
    public V put(K key, V value) {
        expiryTimes.put(key, time() + expireTime);
        return super.put(key, value);
    }

    @Override
    public void clear() {
        expiryTimes.clear();
        super.clear();
    }

    @Override
    public V remove(Object key) {
        expiryTimes.remove(key);
        return super.remove(key);
    }

    public boolean isExpired(K key) {
        Long expiryTime = expiryTimes.get(key);
        // Keys that were never put count as expired. The comparison is strict: with a 10,000 ms
        // lifetime and a put at 5,000 ms, the entry is still fresh at 15,000 and expired at
        // 15,001.
        return expiryTime == null || time() > expiryTime;
    }

    private long time() {
        return SystemClock.elapsedRealtime();
    }
}
