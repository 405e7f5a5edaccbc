package com.lorbelix.lorbelix_android.models;

/**
 * Answer to a promo code: an error, or a message to show.
 */
public class PromoCodeResponse {
    /**
     * No setter exists, so both fields are filled only by reflection, such as a JSON reader.
     */
    private String error;
    private String message;

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
