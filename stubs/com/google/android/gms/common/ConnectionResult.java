package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, the reason a GoogleApiClient failed to
 * connect. The stand-in client always connects, so none is ever made.
 */
public class ConnectionResult {
    /**
     * Private here; Play services' ConnectionResult has public constructors taking a status code.
     */
    private ConnectionResult() {
    }
}
