/*
 * Read-only purchase record filled by Gson from the JSON keys orderId, productId,
 * developerPayload, purchaseToken, autoRenewing, purchaseTime and purchaseState; the state
 * constants name the values purchaseState is compared against.
 */
package com.lorbelix.lorbelix_android.models;

import com.google.gson.annotations.SerializedName;

public class ProductPurchaseInfo {
    public final static int STATE_PURCHASED = 0;
    public final static int STATE_CANCELED = 1;
    public final static int STATE_REFUNDED = 2;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("productId")
    private String productId;

    @SerializedName("developerPayload")
    private String developerPayload;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("autoRenewing")
    private boolean autoRenewing;

    /**
     * Kept as a raw long; the class does no time unit conversion.
     */
    @SerializedName("purchaseTime")
    private long purchaseTime;

    /**
     * A missing purchaseState key leaves the default 0, which equals STATE_PURCHASED.
     */
    @SerializedName("purchaseState")
    private int purchaseState;


    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
