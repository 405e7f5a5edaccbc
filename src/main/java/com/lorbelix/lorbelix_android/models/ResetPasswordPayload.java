/*
 * Wraps one email string; create stores it through setEmail, and no format check happens, so any
 * string, empty or null, is kept.
 */
package com.lorbelix.lorbelix_android.models;

public class ResetPasswordPayload {
    private String email;

    public static ResetPasswordPayload create(String email) {
        ResetPasswordPayload resetPasswordPayload = new ResetPasswordPayload();
        resetPasswordPayload.setEmail(email);
        return resetPasswordPayload;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
