package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the receiver application has started on the cast device.
 */
public class ChromeCastOnStartApplication {
}
