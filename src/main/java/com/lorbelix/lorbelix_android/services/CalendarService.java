/*
 * Promise-based calendar access: list writable calendars, resolve the selected one, and add or
 * remove lesson events.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.models.Lesson;

public interface CalendarService {
  Promise getCalendars();
  Promise getSelectedCalendar();
  Promise addLessonEvent(Lesson lesson);
  Promise removeLessonEvent(Lesson lesson);
}
