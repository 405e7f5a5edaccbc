/*
 * Reports whether the device is online and whether only mobile data is connected.
 */
package com.lorbelix.lorbelix_android.services;

public interface ConnectivityService {
    boolean isOnline();
    boolean isMobile();
}
