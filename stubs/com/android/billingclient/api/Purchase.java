/*
 * Every purchase reports PURCHASED and takes its order id from a counter shared by all instances,
 * where Play assigns order ids itself.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Stand-in for Google Play Billing's Purchase: one paid subscription, recorded by BillingClient. */
public class Purchase {
    /** The billing library's PurchaseState.PURCHASED. */
    private static final int PURCHASED = 1;
    private static int orders;

    private final List<String> products;
    private final String orderId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();

    Purchase(String productId) {
        this.products = Collections.singletonList(productId);
        this.orderId = "GPA.0000-0000-0000-" + String.format("%05d", ++orders);
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return PURCHASED;
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", products=" + products + ", purchaseTime=" + purchaseTime + "}";
    }
}
