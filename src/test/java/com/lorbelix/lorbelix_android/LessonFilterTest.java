/*
 * Unit tests of LessonFilter.filter, each checking one criterion by the names of the lessons that
 * pass, in input order. services fakes the app's services with dynamic proxies, so the language
 * preference is the filter's only other input. lessons writes short descriptions out as JSON and
 * reads it with Utils.fromJson.
 */
package com.lorbelix.lorbelix_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.PreferenceService;
import com.lorbelix.lorbelix_android.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A plain Application keeps the app's own start-up out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LessonFilterTest {

    /** Services whose preferences hold the given lesson languages; nothing else is answered. */
    private static Services services(String... languages) {
        final Set<String> languageSet = new HashSet<>(Arrays.asList(languages));
        // The proxy answers every PreferenceService method with the language set.
        final PreferenceService preferences = (PreferenceService) Proxy.newProxyInstance(
                PreferenceService.class.getClassLoader(), new Class<?>[]{PreferenceService.class},
                (proxy, method, args) -> languageSet);
        // Every Services method returns that preference proxy.
        return (Services) Proxy.newProxyInstance(Services.class.getClassLoader(), new Class<?>[]{Services.class},
                (proxy, method, args) -> preferences);
    }

    /** Lessons from "name:key=value,key=value" descriptions, read as the backend sends them. */
    private static List<Lesson> lessons(String... descriptions) {
        List<Lesson> lessons = new ArrayList<>();
        for (String description : descriptions) {
            String[] parts = description.split(":");
            // Example: "b:level=4" becomes {"name":"b","level":"4"}; each value is written as a
            // JSON string, and a description without a colon gives only the name.
            StringBuilder json = new StringBuilder("{\"name\":\"" + parts[0] + "\"");
            for (String pair : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                String[] kv = pair.split("=");
                json.append(",\"").append(kv[0]).append("\":\"").append(kv[1]).append("\"");
            }
            lessons.add(Utils.fromJson(json.append("}").toString(), Lesson.class));
        }
        return lessons;
    }

    private static List<String> names(LessonFilter filter, Services services, List<Lesson> lessons) {
        List<String> names = new ArrayList<>();
        for (Lesson lesson : filter.filter(lessons, services)) {
            names.add(lesson.getName());
        }
        return names;
    }

    @Test
    public void levelMatchesARangeASingleLevelAndLetsAllOrUnreadableLevelsThrough() {
        List<Lesson> lessons = lessons("a:level=1-3", "b:level=4", "c:level=All", "d:level=x", "e");
        LessonFilter filter = new LessonFilter().setLevelFilterEnabled(2, true);
        // With level 2 chosen, the range 1-3 holds it and 4 does not; All, the unreadable x and a
        // lesson with no level all pass.
        assertEquals(Arrays.asList("a", "c", "d", "e"), names(filter, services(), lessons));
        filter.setLevelFilterEnabled(2, false).setLevelFilterEnabled(4, true);
        assertEquals(Arrays.asList("b", "c", "d", "e"), names(filter, services(), lessons));
    }

    @Test
    public void lengthMatchesByBucket() {
        List<Lesson> lessons = lessons("a:duration_minutes=20", "b:duration_minutes=25", "c:duration_minutes=35",
                "d:duration_minutes=40", "e:duration_minutes=90");
        LessonFilter filter = new LessonFilter().setLengthFilterEnabled(30, true).setLengthFilterEnabled(60, true);
        // Only 25, 35 and 90 minutes fall into the buckets chosen by 30 and 60; 20 and 40 fall
        // into neither.
        assertEquals(Arrays.asList("b", "c", "e"), names(filter, services(), lessons));
    }

    @Test
    public void languageMustBeInThePreferencesAndInTheFilterWhichDropsOtherLanguages() {
        List<Lesson> lessons = lessons("a:language=en", "b:language=de", "c:language=fi", "d");
        // With no language chosen, the preferences alone decide: fi is not among en and de, and a
        // lesson with no language passes.
        assertEquals(Arrays.asList("a", "b", "d"), names(new LessonFilter(), services("en", "de"), lessons));

        LessonFilter filter = new LessonFilter().setLanguageFilterEnabled("fi", true).setLanguageFilterEnabled("de", true);
        // fi is chosen but not preferred, so only de applies, and the filter drops fi from its
        // choices.
        assertEquals(Arrays.asList("b", "d"), names(filter, services("en", "de"), lessons));
        assertFalse(filter.isLanguageFilterEnabled("fi"));
    }

    @Test
    public void typeMatchesTheChosenTypes() {
        List<Lesson> lessons = lessons("a:type=yoga-hatha", "b:type=pilates", "c");
        LessonFilter filter = new LessonFilter().setLessonTypeFilterEnabled("yoga-hatha", true);
        // A lesson with no type passes like one of the chosen type.
        assertEquals(Arrays.asList("a", "c"), names(filter, services(), lessons));
    }

    @Test
    public void freeOnlyKeepsFreeAndSampleLessons() {
        List<Lesson> lessons = lessons("a:access=free", "b:access=sample", "c:access=premium", "d");
        LessonFilter filter = new LessonFilter();
        filter.setFreeLessonsEnabled(true);
        // Premium and a lesson without an access value are dropped.
        assertEquals(Arrays.asList("a", "b"), names(filter, services(), lessons));
    }

    @Test
    public void filterStringIsSoughtInNameInstructorAndQuoteIgnoringCaseAndInTheTypeAsStored() {
        List<Lesson> lessons = lessons("Morning Flow", "b:instructor_name=Mia Flower", "c:quote=Go with the FLOW",
                "d:type_str=yoga_flow", "e:type_str=Yoga_Flow", "f");
        LessonFilter filter = new LessonFilter().setFilterString("FLOW");
        // d's yoga_flow matches while e's Yoga_Flow does not, so the type text is compared without
        // changing its case, and f has nothing to match.
        assertEquals(Arrays.asList("Morning Flow", "b", "c", "d"), names(filter, services(), lessons));
    }
}
