package com.opentok.android;

/** Stand-in for OpenTok's Stream: one participant's stream, equal only to itself. */
public class Stream {
    Stream() {
    }
}
