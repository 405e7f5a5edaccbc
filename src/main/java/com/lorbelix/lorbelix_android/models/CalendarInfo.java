/*
 * Holds a calendar's numeric id, name and display name, set only by the static create factory
 * because the class has no setters.
 */
package com.lorbelix.lorbelix_android.models;

/**
 * Stores calendar info
 */
public class CalendarInfo {
    private long id;
    private String name;
    private String displayName;

    /**
     * Assigns the fields directly on a fresh instance, so create is the only place values enter.
     */
    public static CalendarInfo create(long id, String name, String displayName) {
        CalendarInfo calendarInfo = new CalendarInfo();
        calendarInfo.id = id;
        calendarInfo.name = name;
        calendarInfo.displayName = displayName;
        return calendarInfo;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CharSequence getDisplayName() {
        return displayName;
    }
}
