package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the recording of a lesson has been downloaded.
 */
public class LessonDownloadSuccessEvent {
    /**
     * Id of the lesson whose recording has been downloaded.
     */
    private final long id;

    public LessonDownloadSuccessEvent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
