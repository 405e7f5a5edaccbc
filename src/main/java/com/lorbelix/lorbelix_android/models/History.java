/*
 * Holds three lists of HistoryLesson (watched, attended and missed) and stamps every lesson with
 * its list's state constant whenever that list is read.
 */
package com.lorbelix.lorbelix_android.models;

import java.util.List;

public class History {
    private List<HistoryLesson> watched;
    private List<HistoryLesson> attended;
    private List<HistoryLesson> missed;

    /**
     * Stamping happens on every get and never on set, so a lesson held in two lists ends with the
     * state of whichever getter ran last; the list itself is returned by reference.
     */
    public List<HistoryLesson> getWatched() {
        for(HistoryLesson lesson: watched) {
            lesson.setState(HistoryLesson.LESSON_WATCHED);
        }
        return watched;
    }

    public void setWatched(List<HistoryLesson> watched) {
        this.watched = watched;
    }

    public List<HistoryLesson> getAttended() {
        for(HistoryLesson lesson: attended) {
            lesson.setState(HistoryLesson.LESSON_ATTENDED);
        }
        return attended;
    }

    public void setAttended(List<HistoryLesson> attended) {
        this.attended = attended;
    }

    public List<HistoryLesson> getMissed() {
        for(HistoryLesson lesson: missed) {
            lesson.setState(HistoryLesson.LESSON_MISSED);
        }
        return missed;
    }

    public void setMissed(List<HistoryLesson> missed) {
        this.missed = missed;
    }
}
