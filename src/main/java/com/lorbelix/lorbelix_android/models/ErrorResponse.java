package com.lorbelix.lorbelix_android.models;

/**
 * Body of a failed request; any of the three fields may be missing.
 */
public class ErrorResponse {
    /**
     * Each may be null, and nothing here chooses between them.
     */
    private String message;
    private String err;
    private String error;

    public String getMessage() {
        return message;
    }

    public String getErr() {
        return err;
    }

    public String getError() {
        return error;
    }
}
