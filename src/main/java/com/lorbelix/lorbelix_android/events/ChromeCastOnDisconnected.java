package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the cast device has disconnected.
 */
public class ChromeCastOnDisconnected {
}
