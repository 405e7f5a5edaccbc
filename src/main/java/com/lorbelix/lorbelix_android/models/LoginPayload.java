package com.lorbelix.lorbelix_android.models;

/**
 * Request body for a login; username is the email the user typed.
 */
public class LoginPayload {
    private String username;
    private String password;

    /**
     * username takes the typed email with no trimming or checks.
     */
    public static LoginPayload create(String username, String password) {
        LoginPayload loginPayload = new LoginPayload();
        loginPayload.username = username;
        loginPayload.password = password;
        return loginPayload;
    }
}
