/*
 * Parses Lesson objects from backend-shaped JSON and checks their fields, clone, join window,
 * progress and list filters. Each lesson's start_time is computed from the current clock, so the
 * time checks keep a minute or more of margin, or a 2-second tolerance.
 */
package com.lorbelix.lorbelix_android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lorbelix.lorbelix_android.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LessonTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60 * 1000;

    /** A lesson starting at now + startsInMinutes, as the backend sends it. */
    private static String json(long id, long startsInMinutes, int durationMinutes, boolean recording) {
        // duration_minutes and is_favorite are sent as strings and recording as a bare boolean, as
        // the backend sends them.
        return "{\"id\":" + id + ",\"name\":\"Hatha\",\"instructor\":3,\"instructor_name\":\"Mia\","
                + "\"start_time\":\"" + Utils.isoTimestamp(new Date(System.currentTimeMillis() + startsInMinutes * MINUTE)) + "\","
                + "\"duration_minutes\":\"" + durationMinutes + "\",\"type_str\":\"yoga_hatha\",\"access\":\"free\","
                + "\"is_favorite\":\"1\",\"recording\":" + recording + ",\"ratings\":[\"great\",\"calm\"]}";
    }

    private static Lesson lesson(long startsInMinutes, int durationMinutes) {
        // A non-recording lesson with id 1.
        return Utils.fromJson(json(1, startsInMinutes, durationMinutes, false), Lesson.class);
    }

    @Test
    public void isReadFromTheBackendKeysAndSurvivesAClone() {
        List<Lesson> lessons = Utils.fromJsonArray("[" + json(42, 5, 45, true) + "]", Lesson.class);
        Lesson copy = Utils.clone(lessons.get(0), Lesson.class);

        assertNotSame(lessons.get(0), copy);
        assertEquals(42, copy.getId());
        assertEquals(3, copy.getInstructor());
        assertEquals("Mia", copy.getInstructorName());
        // The duration keeps the backend's string form, "45".
        assertEquals("45", copy.getDurationMinutes());
        assertEquals(lessons.get(0).getStartTime(), copy.getStartTime());
        // The JSON has no notification time, so the copy's stays null.
        assertNull(copy.getNotifTime());
        assertTrue(copy.isFavorite());
        assertTrue(copy.isRecording());
        assertEquals(Arrays.asList("great", "calm"), copy.getRatings());
        // recording:true maps to the recording theme.
        assertEquals(LessonTheme.RECORDING_THEME, copy.getTheme());
    }

    @Test
    public void canBeJoinedFromTenMinutesBeforeTheStartUntilTheEnd() {
        Context context = RuntimeEnvironment.getApplication();
        // With a 45-minute lesson: 11 minutes ahead is outside the ten-minute window and 9 is
        // inside. −44 leaves one minute to run, while −46 ended a minute ago.
        assertFalse(lesson(11, 45).canBeJoined(context));
        assertTrue(lesson(9, 45).canBeJoined(context));
        assertTrue(lesson(-44, 45).canBeJoined(context));
        assertFalse(lesson(-46, 45).canBeJoined(context));
    }

    @Test
    public void progressIsTheElapsedPartOfTheDuration() {
        // Started 15 minutes into 60, so 15 / 60 = 0.25.
        assertEquals(0.25, lesson(-15, 60).getProgress(), 0.01);
        // A lesson still ahead has negative progress. Its time to start is 30 minutes, within 2
        // seconds for the time the test takes.
        assertTrue(lesson(30, 60).getProgress() < 0);
        assertEquals(30 * MINUTE, lesson(30, 60).getTimeToLesson(), 2000);
        assertEquals(60 * MINUTE, lesson(30, 60).getDurationMillis());
    }

    @Test
    public void liveFilterKeepsLiveLessonsNotEndedAndRecordingFilterKeepsRecordings() {
        Lesson upcoming = lesson(30, 45);
        Lesson running = lesson(-30, 45);
        // Started 50 minutes ago with 45 minutes' duration, so it ended 5 minutes ago. The
        // recording below started 600 minutes ago but still counts as a recording.
        Lesson ended = lesson(-50, 45);
        Lesson recording = Utils.fromJson(json(2, -600, 45, true), Lesson.class);
        List<Lesson> all = Arrays.asList(upcoming, running, ended, recording);

        // Both filters keep the input order.
        assertEquals(Arrays.asList(upcoming, running), Lesson.filterLiveLessons(all));
        assertEquals(Arrays.asList(recording), Lesson.filterRecordings(all));
    }
}
