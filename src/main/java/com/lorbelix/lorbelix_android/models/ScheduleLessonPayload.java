/*
 * Carries a lesson id field and a sendAfter date string; create fills sendAfter from the caller's
 * string.
 */
package com.lorbelix.lorbelix_android.models;

public class ScheduleLessonPayload {
    private long lid;
    private String sendAfter;

    /**
     * Stores the date string exactly as passed; its format is not checked here.
     */
    public static ScheduleLessonPayload create(String dateString) {
        ScheduleLessonPayload scheduleLessonPayload = new ScheduleLessonPayload();
        scheduleLessonPayload.sendAfter = dateString;
        return scheduleLessonPayload;
    }

    public String getSendAfter() {
        return sendAfter;
    }
}
