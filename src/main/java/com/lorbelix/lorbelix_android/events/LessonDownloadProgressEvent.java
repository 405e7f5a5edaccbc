package com.lorbelix.lorbelix_android.events;

/**
 * Posted while the recording of a lesson downloads; progress is a fraction from 0 to 1.
 */
public class LessonDownloadProgressEvent {
    private final long id;
    /**
     * Fraction from 0 to 1, e.g. 0.5 when half the recording is in.
     */
    private final float progress;

    public LessonDownloadProgressEvent(long id, float progress) {
        this.id = id;
        this.progress = progress;
    }

    public long getId() {
        return id;
    }
}
