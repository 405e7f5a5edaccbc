package com.lorbelix.lorbelix_android.events;

/**
 * Posted when a sample lesson has been closed.
 */
public class SampleLessonEnded {
}
