package com.lorbelix.lorbelix_android.models;

/**
 * A teacher; face is the absolute URL of the photo.
 */
public class Instructor {
    private long id;
    private String firstName;
    private String lastName;
    private String description;
    private String face;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Used as given, with no base URL added.
     */
    public String getFace() {
        return face;
    }
}
