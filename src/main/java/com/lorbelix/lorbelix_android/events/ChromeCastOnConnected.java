package com.lorbelix.lorbelix_android.events;

/**
 * Posted when a cast device has connected.
 */
public class ChromeCastOnConnected {
}
