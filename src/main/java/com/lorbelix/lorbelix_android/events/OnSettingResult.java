package com.lorbelix.lorbelix_android.events;

/**
 * Posted when a setting dialog has saved its choice.
 */
public class OnSettingResult {
}
