package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in for Google Play services App Indexing's Action: a value holding what newAction was given. */
public final class Action {
    private final String actionType;
    private final String objectName;
    private final Uri objectUrl;

    private Action(String actionType, String objectName, Uri objectUrl) {
        this.actionType = actionType;
        this.objectName = objectName;
        this.objectUrl = objectUrl;
    }

    public static Action newAction(String actionType, String objectName, Uri objectUrl) {
        return new Action(actionType, objectName, objectUrl);
    }
}
