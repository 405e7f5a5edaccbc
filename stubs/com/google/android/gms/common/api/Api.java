package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: one API a GoogleApiClient connects to, with options O. */
public final class Api<O> {
}
