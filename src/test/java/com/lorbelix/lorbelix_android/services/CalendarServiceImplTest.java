/*
 * Tests booking a lesson into a device calendar through CalendarApp. CalendarApp is a content
 * provider registered under the calendar authority and backed by an in-memory SQLite database.
 * Calendars are added before book(), which drives the booking button, the calendar dialog and the
 * permission grant. The tests then read the provider's rows through count and get. Row ids come
 * from SQLite in insert order, so the second calendar added gets _id 2.
 */
package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.fragments.LiveLessonsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J32: booked lessons in the calendar the member chose, with a reminder; the event opens the lesson. */
public class CalendarServiceImplTest extends LessonJobsApp {
    /**
     * Recreated before each test, so every test starts with empty tables.
     */
    private CalendarApp calendar;

    @Before
    public void installCalendar() {
        calendar = Robolectric.setupContentProvider(CalendarApp.class, CalendarContract.AUTHORITY);
    }

    @Test
    public void bookingAddsAnEventWithAReminderToTheChosenCalendarUnbookingRemovesItAndTheEventOpensTheLesson() throws Exception {
        // Added in this order, these get ids 1, 2 and 3. The read-only one must not be offered.
        calendar.add("me@home", "Home", Calendars.CAL_ACCESS_OWNER);
        calendar.add("me@work", "Work", Calendars.CAL_ACCESS_CONTRIBUTOR);
        calendar.add("holidays", "Holidays", Calendars.CAL_ACCESS_READ);
        book();
        await(() -> dialogShows("Choose a calendar"));
        assertFalse(dialogShows("Holidays"));
        ListView calendars = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.contentListView);
        // Picks the second listed calendar. With Holidays hidden, that is Work, id 2.
        calendars.performItemClick(calendars.getChildAt(1), 1, 1);
        assertTrue(((Checkable) calendars.getChildAt(1).findViewById(com.afollestad.materialdialogs.R.id.control)).isChecked());
        clickText("Select");
        // The reminder row is awaited as the sign that the booking's calendar writes have arrived.
        await(() -> calendar.count(Reminders.CONTENT_URI) == 1);

        ContentValues event = calendar.get(Events.CONTENT_URI);
        assertEquals("Lorbelix: Besser schlafen", event.getAsString(Events.TITLE));
        // "2" is Work's _id.
        assertEquals("2", event.getAsString(Events.CALENDAR_ID));
        assertEquals("lorbelixLesson://105", event.getAsString(Events.CUSTOM_APP_URI));
        ContentValues reminder = calendar.get(Reminders.CONTENT_URI);
        assertEquals(event.getAsString(Events._ID), reminder.getAsString(Reminders.EVENT_ID));
        // config_can_join_live_lessons_before_seconds in minutes
        assertEquals("10", reminder.getAsString(Reminders.MINUTES));
        assertEquals(String.valueOf(Reminders.METHOD_ALERT), reminder.getAsString(Reminders.METHOD));

        // A second tap on the booking button cancels the booking and must delete the event.
        click(R.id.lesson_description_booking_button);
        await(() -> calendar.count(Events.CONTENT_URI) == 0);

        click(R.id.lesson_description_back_button);
        // The system's custom-event intent carries the event's app URI. Delivering it as a new
        // intent must reopen lesson 105's page.
        controller.newIntent(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT")
                .putExtra(CalendarContract.EXTRA_CUSTOM_APP_URI, "lorbelixLesson://105"));
        awaitResumed(LessonDescriptionFragment.class);
        assertEquals("Besser schlafen", ((TextView) view(R.id.lesson_description_name)).getText().toString());
    }

    @Test
    public void withNoWritableCalendarTheBookingAddsNoEvent() throws Exception {
        calendar.add("holidays", "Holidays", Calendars.CAL_ACCESS_READ);
        book();
        // The booking itself still completes (the button offers cancelling) even though no event
        // can be written.
        await(() -> "Cancel booking".equals(((TextView) view(R.id.lesson_description_booking_button)).getText().toString()));
        assertEquals(0, calendar.count(Events.CONTENT_URI));
    }

    @Test
    public void theEventGoesToTheChosenCalendarWhenOneAccountOwnsSeveral() throws Exception {
        calendar.add("me@home", "Home", Calendars.CAL_ACCESS_OWNER);
        // Both calendars share one owner account, so the test shows the event goes to the calendar
        // picked (id 2), not by owner.
        calendar.add("me@home", "Family", Calendars.CAL_ACCESS_OWNER);
        book();
        await(() -> dialogShows("Choose a calendar"));
        ListView calendars = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.contentListView);
        calendars.performItemClick(calendars.getChildAt(1), 1, 1);
        clickText("Select");
        await(() -> calendar.count(Reminders.CONTENT_URI) == 1);
        assertEquals("2", calendar.get(Events.CONTENT_URI).getAsString(Events.CALENDAR_ID));
    }

    /** Books lesson 105 from its page, agreeing to the calendar and allowing the app to write to it. */
    private void book() throws Exception {
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        openLesson("Besser schlafen");
        click(R.id.lesson_description_booking_button);
        await(() -> dialogShows("Add to calendar?"));
        clickText("Yes, please");
        // Robolectric only records the permission request, so the test checks it, grants the
        // permission and hands the result back to the activity itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** The device's calendar, as far as the app uses it: calendars, events and reminders, kept in a database. */
    public static class CalendarApp extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, one per provider instance.
            db = SQLiteDatabase.create(null);
            // Tables are named after the last path segment of the CalendarContract URIs
            // (calendars, events, reminders), with column names matching the contract constants.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, ownerAccount TEXT, calendar_displayName TEXT, calendar_access_level INTEGER)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, dtstart INTEGER, dtend INTEGER, title TEXT, description TEXT,"
                    + " calendar_id INTEGER, eventTimezone TEXT, customAppPackage TEXT, customAppUri TEXT)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
            return true;
        }

        void add(String owner, String name, int accessLevel) {
            ContentValues values = new ContentValues();
            values.put(Calendars.OWNER_ACCOUNT, owner);
            values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
            // Goes through insert so SQLite assigns the _id.
            insert(Calendars.CONTENT_URI, values);
        }

        int count(Uri uri) {
            // Counts rows in the table named by the URI's last segment.
            return (int) DatabaseUtils.queryNumEntries(db, uri.getLastPathSegment());
        }

        /** The only row of the table. */
        ContentValues get(Uri uri) {
            ContentValues row = new ContentValues();
            try (Cursor cursor = query(uri, null, null, null, null)) {
                // Fails the test when the table has zero or several rows.
                assertTrue(cursor.getCount() == 1 && cursor.moveToFirst());
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI maps to its table; selection, arguments and order pass straight to SQLite,
            // with no grouping.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getLastPathSegment(), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getLastPathSegment(), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
