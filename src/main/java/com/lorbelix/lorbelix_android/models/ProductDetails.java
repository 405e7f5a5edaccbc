/*
 * Gson-mapped product entry: the annotations bind the JSON keys price_amount_micros,
 * price_currency_code and productId to these fields, and getters expose them read-only, with the
 * price kept as a micro-unit string.
 */
package com.lorbelix.lorbelix_android.models;

import com.google.gson.annotations.SerializedName;

public class ProductDetails {

    @SerializedName("price_amount_micros")
    private String priceAmountMicros;

    @SerializedName("price_currency_code")
    private String priceCurrencyCode;

    @SerializedName("productId")
    private String productId;

    public String getProductId() {
        return productId;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
