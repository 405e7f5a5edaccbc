package com.lorbelix.lorbelix_android.events;

/**
 * Posted when a purchase has failed.
 */
public class PurchaseErrorEvent {
}
