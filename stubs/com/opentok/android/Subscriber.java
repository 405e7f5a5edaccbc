package com.opentok.android;

import android.content.Context;

/** Stand-in for OpenTok's Subscriber: a SubscriberKit that renders to a View. */
public class Subscriber extends SubscriberKit {
    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
