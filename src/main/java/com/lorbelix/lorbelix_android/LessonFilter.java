/*
 * Narrows a list of lessons to those passing every active criterion: search text, language, lesson
 * type, level, duration, and free-access only. Criteria are built up through chaining setters and
 * are stored as sets or lists, where an empty collection means that criterion lets everything
 * through. filter reads the stored language preference from the services and first prunes the
 * selected languages to that preference, so a filter run changes the filter's own state. isDefault
 * reports whether the filter, apart from a language selection equal to the preference set, would
 * leave the list unchanged.
 */
package com.lorbelix.lorbelix_android;

import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LessonFilter {

    private Set<String> languages = new HashSet<String>();
    private List<Integer> levels = new ArrayList<Integer>();
    private List<Integer> lengths = new ArrayList<Integer>();
    private List<String> lessonType = new ArrayList<String>();
    private String filterString;
    private boolean freeLessonsShown;  /* also "sample" classes */

    /**
     * Returns a new list in the input order, leaving the input list untouched; each lesson must
     * pass all six checks, and the loop moves on at the first check that fails.
     */
    public List<Lesson> filter(List<Lesson> lessons, Services services) {

        List<Lesson> filtered = new ArrayList<Lesson>();

        Set<String> preferenceLanguages = services.getPreferenceService().getLessonLanguageSet();
        // Drops selected languages that are no longer among the preferred ones before any lesson
        // is tested.
        cleanupLanguages(preferenceLanguages);

        for (Lesson lesson : lessons) {

            if ( !filterByFilterString(lesson) ) { continue; }
            if ( !filterByLanguage(lesson, preferenceLanguages) ) { continue; }
            if ( !filterByLessonType(lesson) ) { continue; }
            if ( !filterByLevel(lesson) ) { continue; }
            if ( !filterByLength(lesson) ) { continue; }
            if ( !filterByFreeLessons(lesson) ) { continue; }

            filtered.add(lesson);
        }

        return filtered;
    }

    private boolean filterByFilterString(Lesson lesson) {
        // A null or empty search string matches every lesson; otherwise a lesson matches if any of
        // the checked fields contains it.
        if ( filterString == null || filterString.isEmpty() ) {
            return true;
        }

        // filterString is stored lowercased by its setter, so lowercasing the field makes this a
        // case-insensitive contains.
        if ( lesson.getName() != null && lesson.getName().toLowerCase().contains(filterString) ) {
            return true;
        }
        if ( lesson.getInstructorName() != null && lesson.getInstructorName().toLowerCase().contains(filterString) ) {
            return true;
        }
        if ( lesson.getQuote() != null && lesson.getQuote().toLowerCase().contains(filterString)) {
            return true;
        }
        if ( lesson.getTypeStr() != null && lesson.getTypeStr().contains(filterString) ) {
            return true;
        }

        return false;
    }

    private boolean filterByLanguage(Lesson lesson, Set<String> prefLanguages) {
        // Lessons without a language always pass.
        if ( lesson.getLanguage() == null || lesson.getLanguage().isEmpty() ) {
            return true;
        }

        // Both the preference set and the user's selection must allow the language, an empty set
        // allowing all; for example, with preferences {en, fi} and selection {fi}, an en lesson
        // fails and a fi lesson passes.
        if ( (prefLanguages.isEmpty() || prefLanguages.contains(lesson.getLanguage())) &&
           ( languages.isEmpty() || languages.contains(lesson.getLanguage()))) {
            return true;
        }

        return false;
    }

    private boolean filterByLessonType(Lesson lesson) {
        if ( lessonType.isEmpty() || lesson.getType() == null || lessonType.contains(lesson.getType())) {
            return true;
        }

        return false;
    }

    private boolean filterByLevel(Lesson lesson) {
        // Lessons with no level, an empty level or "all" in any case pass, as does every lesson
        // when no level is selected.
        if ( levels.isEmpty() || lesson.getLevel() == null || lesson.getLevel().isEmpty() || "all".equals(lesson.getLevel().toLowerCase()) ) {
            return true;
        }

        int minLevel;
        int maxLevel;

        String levelStr = lesson.getLevel();
        try {
            // A range such as "2-4" gives min 2 and max 4, while "3" gives 3 for both; a level
            // that does not parse lets the lesson pass.
            if (levelStr.contains("-")) {
                String[] levels = levelStr.split("-");
                minLevel = Integer.valueOf(levels[0]);
                maxLevel = Integer.valueOf(levels[1]);
            } else {
                minLevel = Integer.valueOf(levelStr);
                maxLevel = minLevel;
            }
        }
        catch (Exception e) {
            return true;
        }

        // The array declared inside the try block is out of scope here, so this loop goes over the
        // selected levels field; for "2-4", a selected level of 3 passes.
        for (int testLevel : levels) {
            if (testLevel >= minLevel && testLevel <= maxLevel) {
                return true;
            }
        }

        return false;
    }

    private boolean filterByLength(Lesson lesson) {
        if ( lengths.isEmpty() || lesson.getDurationMinutes() == null ) {
            return true;
        }

        long lessonLength = Integer.valueOf(lesson.getDurationMinutes());

        for (int length : lengths) {
            // Durations fall into buckets of up to 20, 21 to 35, 36 to 50 and over 50 minutes, and
            // a lesson passes when it shares a bucket with any selected length; for example, a
            // selected 30 and a 25 minute lesson are both in 21 to 35.
            if ( (length <= 20 && lessonLength <= 20) ||
                    (length > 20 && length <= 35 && lessonLength > 20 && lessonLength <= 35) ||
                    (length > 35 && length <= 50 && lessonLength > 35 && lessonLength <= 50) ||
                    (length > 50 && lessonLength > 50)
                    ) {
                return true;
            }
        }

        return false;
    }

    private boolean filterByFreeLessons(Lesson lesson) {
        // When free-only mode is off, access is not checked at all; when it is on, only lessons
        // whose access is exactly "free" or "sample" pass.
        if ( !freeLessonsShown ) {
            return true;
        }

        if (lesson.getAccess() != null && ( lesson.getAccess().equals("free") || lesson.getAccess().equals("sample") ) ) {
            return true;
        }

        return false;
    }

    public String getFilterString() {
        return filterString;
    }

    public LessonFilter setFilterString(String filterString) {
        // Lowercased once here so filterByFilterString can compare without lowercasing the search
        // text again.
        this.filterString = (filterString != null) ? filterString.toLowerCase() : null;
        return this;
    }

    public LessonFilter setLanguageFilterEnabled(String language, boolean on) {
        if (on) {
            languages.add(language);
        }
        else {
            languages.remove(language);
        }
        return this;
    }

    public LessonFilter clearLanguageFilter() {
        languages.clear();
        return this;
    }

    public boolean isLanguageFilterEnabled(String language) {
        return languages.contains(language);
    }

    public boolean isLanguageFilterEmpty() {
        return languages.isEmpty();
    }

    public LessonFilter setLessonTypeFilterEnabled(String type, boolean on) {
        if (on) {
            lessonType.add(type);
        }
        else {
            lessonType.remove(type);
        }
        return this;
    }

    public LessonFilter clearLessonTypeFilter() {
        lessonType.clear();
        return this;
    }

    public boolean isLessonTypeFilterEnabled(String type) {
        return lessonType.contains(type);
    }

    public boolean isLessonTypeFilterEmpty() {
        return lessonType.isEmpty();
    }

    public LessonFilter setLevelFilterEnabled(int level, boolean on) {
        // The contains check keeps the list free of duplicates, and the Integer cast makes remove
        // drop the value rather than the item at that index.
        boolean contains = levels.contains(level);
        if (on && !contains) {
            levels.add(level);
        }
        if (!on && contains) {
            levels.remove((Integer)level);
        }
        return this;
    }

    public LessonFilter clearLevelFilter() {
        levels.clear();
        return this;
    }

    public boolean isLevelFilterEnabled(int level) {
        return levels.contains(level);
    }

    public boolean isLevelFilterEmpty() {
        return levels.isEmpty();
    }

    public LessonFilter setLengthFilterEnabled(int length, boolean on) {

        boolean contains = lengths.contains(length);
        if (on && !contains) {
            lengths.add(length);
        }
        if (!on && contains) {
            lengths.remove((Integer)length);
        }

        return this;
    }

    public LessonFilter clearLengthFilter() {
        lengths.clear();
        return this;
    }

    public boolean isLengthFilterEnabled(int length) {
        return lengths.contains(length);
    }

    public boolean isLengthFilterEmpty() {
        return lengths.isEmpty();
    }

    public boolean isDefault(Services services) {

        // A language selection equal to the stored preference set counts as default, because after
        // cleanupLanguages it excludes nothing the preferences do not.
        return
                ( filterString == null || filterString.isEmpty() ) &&
                        levels.isEmpty() &&
                        lengths.isEmpty() &&
                        lessonType.isEmpty() &&
                        !freeLessonsShown &&
                        (languages.isEmpty() || languages.equals(services.getPreferenceService().getLessonLanguageSet()) );
    }


    private void cleanupLanguages(Set<String> prefLanguages) {
        // An empty preference set restricts nothing, so the selection is left as is.
        if ( prefLanguages.isEmpty() ) { return; }

        // Languages to drop are collected first and removed afterwards, because removing from the
        // set while iterating it would throw ConcurrentModificationException.
        List<String> removeList = new ArrayList<String>();

        for (String language : languages) {
            if ( !prefLanguages.contains(language) ) {
                removeList.add(language);
            }
        }

        languages.removeAll(removeList);
    }

    public boolean isFreeLessonsEnabled() {
        return freeLessonsShown;
    }

    public void setFreeLessonsEnabled(boolean freeLessonsShown) {
        this.freeLessonsShown = freeLessonsShown;
    }
}
