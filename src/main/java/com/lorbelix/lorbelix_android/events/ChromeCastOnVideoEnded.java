package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the video on the cast device has ended.
 */
public class ChromeCastOnVideoEnded {
}
