/*
 * Wraps a single token string; create stores it through setToken, so the factory and the setter
 * keep the value the same way.
 */
package com.lorbelix.lorbelix_android.models;

public class FBLoginPayload {
    private String token;

    public static FBLoginPayload create(String token) {
        FBLoginPayload fbLoginPayload = new FBLoginPayload();
        fbLoginPayload.setToken(token);
        return fbLoginPayload;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
