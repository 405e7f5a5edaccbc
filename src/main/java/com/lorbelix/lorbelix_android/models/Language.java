package com.lorbelix.lorbelix_android.models;

/**
 * A lesson language of the profile, as {"id": "en"}.
 */
public class Language {
    private String id;

    /**
     * The language code, such as "en".
     */
    public String getId() {
        return id;
    }
}
