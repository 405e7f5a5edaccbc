package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the user has logged in; holds the Set-Cookie value of the login response.
 */
public class LoginEvent {
    private String cookie;

    /**
     * The cookie is set only here; the event offers no setter.
     */
    public static LoginEvent create(String cookie) {
        LoginEvent loginEvent = new LoginEvent();
        loginEvent.cookie = cookie;
        return loginEvent;
    }

    public String getCookie() {
        return cookie;
    }
}
