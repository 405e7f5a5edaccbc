package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the user has cancelled a purchase.
 */
public class PurchaseCancelledEvent {
}
