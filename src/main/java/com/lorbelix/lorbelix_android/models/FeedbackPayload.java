/*
 * Instances are made through create, which stores the lesson id, rating and comment as given; the
 * rating is not range-checked and the comment is not required.
 */
package com.lorbelix.lorbelix_android.models;

/**
 * Request body rating a lesson, with an optional comment.
 */
public class FeedbackPayload {
    private long lessonId;
    private int rating;
    private String comment;

    public static FeedbackPayload create(long lessonId, int rating, String comment) {
        FeedbackPayload feedbackPayload = new FeedbackPayload();
        feedbackPayload.lessonId = lessonId;
        feedbackPayload.rating = rating;
        feedbackPayload.comment = comment;
        return feedbackPayload;
    }
}
