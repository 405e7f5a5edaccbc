/*
 * Has no fields; create returns a new instance on every call.
 */
package com.lorbelix.lorbelix_android.models;

public class EmptyBody {
    public static EmptyBody create() {
        return new EmptyBody();
    }
}
