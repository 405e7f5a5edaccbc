/*
 * Contract for registering and unregistering a notification tied to a lesson, each returning a
 * Promise.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.models.Lesson;

public interface NotificationService {
    Promise registerNotificationForLesson(Lesson lesson);
    Promise unregisterNotificationForLesson(Lesson lesson);
}
