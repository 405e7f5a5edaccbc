package com.lorbelix.lorbelix_android.models;

/**
 * The field is named giftcode because that is the serialized key; the accessors call it a promo
 * code.
 */
public class PromoCodePayload {
    private String giftcode;

    public static PromoCodePayload create(String promoCode) {
        PromoCodePayload result = new PromoCodePayload();
        result.giftcode = promoCode;
        return result;
    }

    public String getPromoCode() {
        return giftcode;
    }
}
