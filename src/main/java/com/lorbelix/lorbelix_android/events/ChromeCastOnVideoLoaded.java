package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the video has loaded on the cast device.
 */
public class ChromeCastOnVideoLoaded {
}
