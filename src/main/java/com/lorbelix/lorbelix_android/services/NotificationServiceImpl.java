/*
 * Answers both register and unregister calls with a promise already resolved with null, leaving
 * alarms and preferences untouched. The constructor still fetches the AlarmManager and keeps the
 * activity, preference and backend services. Private static helpers manage a separate private
 * SharedPreferences file that maps each lesson id to the lesson's JSON. One helper clears the
 * file, one adds or overwrites an entry, and one reads all entries back sorted by start time.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.Lesson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationServiceImpl implements NotificationService {

    private static final String TAG = "TAG";

    private static final String LESSON_EXTRA = "notificationServiceLessonExtra";

    private static final long LESSON_SHOW_DELAY = 1500;
    private static final int DELETE_INTENT_ID = 839618817;
    private static final int NOTIFICATION_ID = 323134509;
    private static final String PREF = "lessonsInVisibleNotifications";

    private final Activity activity;
    private final PreferenceService preferenceService;
    private final AlarmManager alarmManager;
    private final BackendService backendService;

    public NotificationServiceImpl(
            Activity activity,
            PreferenceService preferenceService,
            BackendService backendService
    ) {
        this.activity = activity;
        this.preferenceService = preferenceService;
        this.alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        this.backendService = backendService;
    }

    @Override
    public Promise registerNotificationForLesson(final Lesson lesson) {
        return Promise.resolve(null);
    }

    @Override
    public Promise unregisterNotificationForLesson(final Lesson lesson) {
        return Promise.resolve(null);
    }

    /**
     * Anything thrown inside the try block comes back as a rejected promise instead of propagating
     * to the caller.
     */
    private Promise doRegisterNotificationForLesson(Lesson lesson) {
        try {
            return Promise.resolve(null);
        } catch (Throwable th) {
            return Promise.reject(th);
        }
    }

    private static void removelAllVisibleLessons(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        // commit writes synchronously, so the file is empty once this returns.
        editor.commit();
    }

    private static void addVisibleLesson(Context context, Lesson lesson) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Keyed by lesson id, so adding the same lesson again overwrites its entry instead of
        // duplicating it.
        editor.putString(String.valueOf(lesson.getId()), Utils.toJson(lesson));
        editor.commit();
    }

    private static List<Lesson> getVisibleLessons(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        List<Lesson> lessons = new ArrayList<>();
        // SharedPreferences returns entries in no set order, hence the sort below, which puts the
        // earliest start time first.
        for (String key: pref.getAll().keySet()) {
            Lesson lesson = Utils.fromJson(pref.getString(key, null), Lesson.class);
            lessons.add(lesson);
        }
        Collections.sort(lessons, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson lesson1, Lesson lesson2) {
                return lesson1.getStartTime().compareTo(lesson2.getStartTime());
            }
        });
        return lessons;
    }
}
