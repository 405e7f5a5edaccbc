/*
 * Every time answer is worked out from the clock when it is asked for: getTimeToLesson subtracts
 * the current time from startTime, getLessonTime negates that, and canBeJoined, getProgress and
 * filterLiveLessons compare these with getDurationMillis, so the same lesson can give different
 * results on later calls. The duration is held as a string and parsed on each use. Both static
 * filters build new lists and leave their input unchanged.
 */
package com.lorbelix.lorbelix_android.models;

import android.content.Context;

import com.lorbelix.lorbelix_android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A live lesson or a recording. Times are computed from the start time and the duration; the
 * theme is computed from the recording flag, so neither is serialized.
 */
public class Lesson {
    private long id;
    private String name;
    private String description;
    private String quote;
    private long instructor;
    private String instructorName;
    private String instructorImg;
    private Date startTime;
    private Date notifTime;
    private String durationMinutes;
    private String level;
    private String language;
    private String type;
    private String typeStr;
    private String access;
    private String locationStr;
    private String archiveUrl;
    private boolean archiveExist;
    private boolean special;
    private boolean isFavorite;
    private boolean recording;
    private List<String> ratings;

    /**
     * Live lessons that have not ended yet; recordings are left out.
     */
    public static List<Lesson> filterLiveLessons(List<Lesson> lessons) {
        List<Lesson> result = new ArrayList<>();
        for (Lesson lesson : lessons) {
            // Example: a 60 minute lesson that began 30 minutes ago has 1800000 < 3600000 and is
            // kept; one that has not begun has a negative lesson time and is kept too.
            if (!lesson.isRecording() && lesson.getLessonTime() < lesson.getDurationMillis()) {
                result.add(lesson);
            }
        }
        return result;
    }

    public static List<Lesson> filterRecordings(List<Lesson> lessons) {
        List<Lesson> result = new ArrayList<>();
        for (Lesson lesson : lessons) {
            if (lesson.isRecording()) {
                result.add(lesson);
            }
        }
        return result;
    }

    public LessonTheme getTheme() {
        return recording ? LessonTheme.RECORDING_THEME : LessonTheme.LIVE_CLASS_THEME;
    }

    /**
     * From config_can_join_live_lessons_before_seconds before the start until the lesson ends.
     */
    public boolean canBeJoined(Context context) {
        // The config value is in seconds; the long literal keeps the product in long. Example:
        // with a value of 300 the window is 300000 ms, so a lesson 240000 ms away can already be
        // joined.
        long joinBefore = context.getResources().getInteger(R.integer.config_can_join_live_lessons_before_seconds) * 1000L;
        return getTimeToLesson() <= joinBefore && getLessonTime() < getDurationMillis();
    }

    /**
     * Milliseconds until the start; negative once the lesson has started.
     */
    public long getTimeToLesson() {
        // startTime must be set; every time method goes through this one.
        return startTime.getTime() - System.currentTimeMillis();
    }

    /**
     * Milliseconds since the start; negative before it.
     */
    public long getLessonTime() {
        return -getTimeToLesson();
    }

    /**
     * Elapsed part of the duration, not clamped: below 0 before the start, above 1 after the end.
     */
    public double getProgress() {
        // Example: 15 minutes into a 60 minute lesson gives 900000 / 3600000 = 0.25; because the
        // division is in double, a zero duration gives Infinity or NaN instead of an exception.
        return (double) getLessonTime() / getDurationMillis();
    }

    public long getDurationMillis() {
        // Parsed on every call: "45" gives 45 * 60 * 1000 = 2700000; a null or non-numeric value
        // throws NumberFormatException.
        return Long.parseLong(durationMinutes) * 60 * 1000;
    }

    public boolean isHistoryLesson() {
        // True only for instances of the HistoryLesson subclass.
        return this instanceof HistoryLesson;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getQuote() {
        return quote;
    }

    public long getInstructor() {
        return instructor;
    }

    public String getInstructorName() {
        return instructorName;
    }

    public String getInstructorImg() {
        return instructorImg;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getNotifTime() {
        return notifTime;
    }

    public String getDurationMinutes() {
        return durationMinutes;
    }

    public String getLevel() {
        return level;
    }

    public String getLanguage() {
        return language;
    }

    public String getType() {
        return type;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public String getAccess() {
        return access;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public String getArchiveUrl() {
        return archiveUrl;
    }

    public void setArchiveUrl(String archiveUrl) {
        this.archiveUrl = archiveUrl;
    }

    public boolean isArchiveExist() {
        return archiveExist;
    }

    public boolean isSpecial() {
        return special;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isRecording() {
        return recording;
    }

    public List<String> getRatings() {
        return ratings;
    }
}
