package com.lorbelix.lorbelix_android.events;

/**
 * Asks the main screen to search the lessons of an instructor.
 */
public class ShowMoreInstructorClassesEvent {
    /**
     * The search runs on the name itself, not on an id.
     */
    private final String instructorName;

    public ShowMoreInstructorClassesEvent(String instructorName) {
        this.instructorName = instructorName;
    }

    public String getInstructorName() {
        return instructorName;
    }
}
