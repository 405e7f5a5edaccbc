package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status: whether a call succeeded. */
public class Status {
    private final boolean success;

    /**
     * Play services' Status is built from a status code instead; there, isSuccess means a code of
     * zero or less.
     */
    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
