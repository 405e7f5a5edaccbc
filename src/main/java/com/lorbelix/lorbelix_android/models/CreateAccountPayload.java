/*
 * Instances are made through create, which stores the name, email and password exactly as given;
 * the class has no getters.
 */
package com.lorbelix.lorbelix_android.models;

/**
 * Request body for a new account.
 */
public class CreateAccountPayload {
    private String name;
    private String email;
    private String password;

    public static CreateAccountPayload create(String name, String email, String password) {
        CreateAccountPayload createAccountPayload = new CreateAccountPayload();
        createAccountPayload.name = name;
        createAccountPayload.email = email;
        createAccountPayload.password = password;
        return createAccountPayload;
    }
}
