/*
 * Adds an attend time and a state to Lesson; state holds one of the three constants below, which
 * History assigns, and instances sort by attend time.
 */
package com.lorbelix.lorbelix_android.models;

import java.util.Date;

public class HistoryLesson extends Lesson implements Comparable<HistoryLesson>{
    public static final int LESSON_MISSED = 0;
    public static final int LESSON_WATCHED = 1;
    public static final int LESSON_ATTENDED = 2;

    private Date attendTime;
    private int state;

    public Date getAttendTime() {
        return attendTime;
    }

    public void setAttendTime(Date attendTime) {
        this.attendTime = attendTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Sorts ascending by attendTime, so the earliest lesson comes first; both lessons must have a
     * non-null attend time.
     */
    @Override
    public int compareTo(HistoryLesson o) {
        return attendTime.compareTo(o.getAttendTime());
    }
}
