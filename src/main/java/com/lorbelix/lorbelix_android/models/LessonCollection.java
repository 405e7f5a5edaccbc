package com.lorbelix.lorbelix_android.models;

import java.util.List;

/**
 * A named set of lessons; classTypes are the lesson types it holds.
 */
public class LessonCollection {
    private long id;
    private String name;
    private String imageUrl;
    private List<Lesson> classlist;
    private List<String> classTypes;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returned as held, not copied, so changes reach this collection.
     */
    public List<Lesson> getClasslist() {
        return classlist;
    }

    /**
     * Returned as held, not copied.
     */
    public List<String> getClassTypes() {
        return classTypes;
    }
}
