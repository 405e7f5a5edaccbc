/*
 * Builds a flat purchase record from Google Play Billing Library objects. Order id, token, time
 * and state come from a Purchase, and product id, currency and price micros come from the
 * library's ProductDetails. Price and currency are taken from the pricing phase that
 * getBasePricingPhase picks.
 */
package com.lorbelix.lorbelix_android.models;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class Receipt {
    private static final String TAG = "RECEIPT";

    private String orderId;
    private String productId;
    private String purchaseToken;
    private String currencyCode;
    private long purchaseTime;
    /**
     * Stored in micro units as a long, for example 4990000 for 4.99.
     */
    private long priceMicroUnits;
    private int purchaseState;

    /**
     * ProductDetails here is the billing library type from the import, which shadows the model
     * class of the same name in this package; the pricing phase is looked up first, and an error
     * is logged when none is found.
     */
    public static Receipt create(ProductDetails productDetails, Purchase purchase) {
        Receipt receipt = new Receipt();
        ProductDetails.PricingPhase basePricingPhase = getBasePricingPhase(productDetails);
        if (basePricingPhase == null) {
            Log.e(TAG, "Trying to create receipt when no Pricing phase can be found");
        }

        receipt.orderId = purchase.getOrderId();
        receipt.productId = productDetails.getProductId();
        receipt.purchaseToken = purchase.getPurchaseToken();
        receipt.currencyCode = basePricingPhase.getPriceCurrencyCode();
        receipt.purchaseTime = purchase.getPurchaseTime();
        receipt.priceMicroUnits = basePricingPhase.getPriceAmountMicros();
        receipt.purchaseState = purchase.getPurchaseState();
        return receipt;
    }

    /**
     * Returns null when the product has no subscription offers, as for one-time products;
     * otherwise takes index 0 of the offer list and of its pricing phases, so the order the
     * library returns decides which phase is used.
     */
    private static ProductDetails.PricingPhase getBasePricingPhase(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails == null || subscriptionOfferDetails.size() <= 0) {
            return null;
        } else {
            ProductDetails.SubscriptionOfferDetails details = subscriptionOfferDetails.get(0);
            return details.getPricingPhases().getPricingPhaseList().get(0);
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public long getPriceMicroUnits() {
        return priceMicroUnits;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
