/*
 * Immutable carrier of two flags read off the network state: whether the device is online and
 * whether the connection is mobile.
 */
package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the network state changes.
 */
public class ConnectivityEvent {
    private final boolean online;
    private final boolean mobile;

    public ConnectivityEvent(boolean online, boolean mobile) {
        this.online = online;
        this.mobile = mobile;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isMobile() {
        return mobile;
    }
}
