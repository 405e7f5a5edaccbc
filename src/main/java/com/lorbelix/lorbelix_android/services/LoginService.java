/*
 * Contract for account access: each call returns a Promise that settles when the backend request
 * or the local sign-out finishes.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;

public interface LoginService {
    Promise login(String username, String password);
    Promise createAccount(String name, String email, String password);
    Promise facebookLogin(String token);
    Promise logout();
    Promise resetPassword(String email);
}
