package com.lorbelix.lorbelix_android.models;

public class LoginResponse {
    private Profile me;

    public Profile getMe() {
        return me;
    }

    public void setMe(Profile me) {
        this.me = me;
    }
}
