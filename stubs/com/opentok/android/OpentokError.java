package com.opentok.android;

/** Stand-in for OpenTok's OpentokError (the stand-in Session reports a connect with no network). */
public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
