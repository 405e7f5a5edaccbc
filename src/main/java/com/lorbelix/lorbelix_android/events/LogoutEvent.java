package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the user has logged out.
 */
public class LogoutEvent {
}
