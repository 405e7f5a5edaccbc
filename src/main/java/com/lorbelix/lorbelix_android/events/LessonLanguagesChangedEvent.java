package com.lorbelix.lorbelix_android.events;

import java.util.List;

/**
 * Posted when the lesson languages of the user have changed.
 */
public class LessonLanguagesChangedEvent {
    private final List<String> languages;

    /**
     * The user's new lesson languages, kept as passed, not copied.
     */
    public LessonLanguagesChangedEvent(List<String> languages) {
        this.languages = languages;
    }
}
