package com.lorbelix.lorbelix_android.events;

/**
 * Posted when the download of a lesson has failed.
 */
public class LessonDownloadErrorEvent {
    /**
     * Other is the only reason a failure can carry.
     */
    public enum Reason {
        Other
    }

    private final long id;
    private final Reason reason;

    public LessonDownloadErrorEvent(long id, Reason reason) {
        this.id = id;
        this.reason = reason;
    }

    public long getId() {
        return id;
    }
}
