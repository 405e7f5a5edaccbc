package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the download of a lesson has been cancelled.
 */
public class LessonDownloadCancelledEvent {
    /**
     * Id of the lesson whose download was cancelled.
     */
    private final long id;

    public LessonDownloadCancelledEvent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
