package com.lorbelix.lorbelix_android.events;

/**
 * Posted when a subscription purchase has gone through.
 */
public class PurchaseSuccessEvent {
}
