/*
 * Mirrors lessons into the device calendar through the CalendarContract provider, and opens a
 * lesson when an intent carries an event's app URI back into the app. Each provider access runs
 * only after a WRITE_CALENDAR permission request. It then goes through QueryHandler, which turns
 * AsyncQueryHandler completions into Promises by passing a QueryData as the cookie. Adding an
 * event asks the user once whether to enable calendar sync, with the answer stored in two
 * preferences. It then resolves the selected calendar, inserts the event and then a reminder for
 * it. setLessonService must be called before onIntent handles a lesson URI.
 */
package com.lorbelix.lorbelix_android.services;

import android.Manifest.permission;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.LessonCalendarPermissionDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.LessonCalendarSelectionDialogFactory;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.models.CalendarInfo;
import com.lorbelix.lorbelix_android.models.Lesson;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarServiceImpl implements CalendarService {

  /**
   * The column order must match the *_INDEX constants below, which read cursor columns by
   * position.
   */
  public static final String CALENDAR_PROJECTION[] = new String[] {
      Calendars._ID,
      Calendars.OWNER_ACCOUNT,
      Calendars.CALENDAR_DISPLAY_NAME,
      Calendars.CALENDAR_ACCESS_LEVEL
  };

  private static final int CALENDAR_PROJECTION_ID_INDEX = 0;
  private static final int CALENDAR_PROJECTION_NAME_INDEX = 1;
  private static final int CALENDAR_PROJECTION_DISPLAY_NAME_INDEX = 2;
  private static final int CALENDAR_PROJECTION_ACCESS_LEVEL_INDEX = 3;

  private final Context context;
  private final QueryHandler handler;
  private final PreferenceService preferenceService;
  private final ErrorService errorService;
  private final FragmentService fragmentService;
  private final PermissionService permissionService;
  /**
   * Not set by the constructor; it stays null until setLessonService is called, and onIntent
   * dereferences it.
   */
  private LessonService lessonService;

  public CalendarServiceImpl(
      Context context,
      PreferenceService preferenceService,
      ErrorService errorService,
      FragmentService fragmentService,
      PermissionService permissionService) {
    this.context = context;
    this.preferenceService = preferenceService;
    this.errorService = errorService;
    this.fragmentService = fragmentService;
    this.permissionService = permissionService;
    this.handler = new QueryHandler(context.getContentResolver());
  }

  public void setLessonService(LessonService lessonService) {
    this.lessonService = lessonService;
  }

  @Override
  public Promise addLessonEvent(final Lesson lesson) {
    // Once the first-run dialog has been answered, the stored choice decides: enabled adds the
    // event, and disabled resolves null without touching the calendar.
    if (this.preferenceService.isLessonCalendarPermissionDialogShown()) {
      if (this.preferenceService.isLessonCalendarEnabled()) {
        return doAddLessonEvent(lesson);
      } else {
        return Promise.resolve(null);
      }
    } else {
      // On the first run the steps are chained: permission dialog, system permission request,
      // calendar selection, then the insert. A decline at any step resolves null.
      return LessonCalendarPermissionDialogFactory.show(this.context)
          .then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean accept) throws Throwable {
              if (accept) {
                // The next step receives either the outcome of the permission request or false
                // when the user declined the dialog.
                return CalendarServiceImpl.this.permissionService.requestPermission(permission.WRITE_CALENDAR);
              } else {
                return false;
              }
            }
          })
          .then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean granted) throws Throwable {
              if (granted) {
                // Both preferences are written on either answer, so the first-run dialog is shown
                // only once whatever the user chose.
                CalendarServiceImpl.this.preferenceService.setLessonCalendarEnabled(true);
                CalendarServiceImpl.this.preferenceService.setLessonCalendarPermissionDialogShown(true);
                // The calendar chosen here is passed to the next step, but that step rereads the
                // enabled preference instead of using it.
                return LessonCalendarSelectionDialogFactory.show(CalendarServiceImpl.this.context,
                    CalendarServiceImpl.this.preferenceService,
                    CalendarServiceImpl.this);
              } else {
                CalendarServiceImpl.this.preferenceService.setLessonCalendarEnabled(false);
                CalendarServiceImpl.this.preferenceService.setLessonCalendarPermissionDialogShown(true);
                return null;
              }
            }
          })
          .then(new Promise.Callback<CalendarInfo>() {
            @Override
            public Object run(CalendarInfo calendarInfo) throws Throwable {
              // The check goes through the preference and not through the previous value, so a
              // denied permission, which stored false, ends the chain without an event.
              if (CalendarServiceImpl.this.preferenceService.isLessonCalendarEnabled()) {
                return doAddLessonEvent(lesson);
              } else {
                return null;
              }
            }
          });
    }
  }

  @Override
  public Promise removeLessonEvent(final Lesson lesson) {
    // Permission is requested again before deleting, because the user can revoke it at any time
    // after granting it. The delete is not limited to the selected calendar.
    if (this.preferenceService.isLessonCalendarEnabled()) {
      return this.permissionService.requestPermission(permission.WRITE_CALENDAR)
          .then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean granted) throws Throwable {
              if (!granted) return null;
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return CalendarServiceImpl.this.handler.startDelete(CalendarContract.Events.CONTENT_URI,
                      "((" + CalendarContract.Events.CUSTOM_APP_URI + " = ?))",
                      new String[]{ getLessonUri(lesson) });
              } else {
                // Without a custom app URI, events are matched by start time and title
                return CalendarServiceImpl.this.handler.startDelete(CalendarContract.Events.CONTENT_URI,
                    "((" + CalendarContract.Events.DTSTART + " = ?)"
                        + " AND ("
                        + CalendarContract.Events.TITLE + " = ?"  + "))",
                    new String[]{ String.valueOf(getLessonStartTime(lesson)),
                        getLessonTitle(lesson) });
              }
            }
          });
    } else {
      return Promise.resolve(null);
    }
  }

  @Override
  public Promise getCalendars() {
    // Resolves null when permission is denied, otherwise with the writable calendars.
    return this.permissionService.requestPermission(permission.WRITE_CALENDAR)
        .then(new Promise.Callback<Boolean>() {
          @Override
          public Object run(Boolean granted) throws Throwable {
            if (!granted) return null;
            final Uri calendarQueryUri = Calendars.CONTENT_URI;
            // The query has no selection, so every calendar is returned and the access-level
            // filter below does the narrowing.
            return CalendarServiceImpl.this.handler.startQuery(calendarQueryUri,
                CALENDAR_PROJECTION, new QueryCallback<List<CalendarInfo>>() {
                  @Override
                  public List<CalendarInfo> mapResult(Cursor cur) throws Throwable {
                    List<CalendarInfo> calendars = new ArrayList<>();
                    while(cur.moveToNext()) {
                      int accessLevel = cur.getInt(CALENDAR_PROJECTION_ACCESS_LEVEL_INDEX);
                      // Only editor, contributor and owner access levels are kept, since events
                      // can be written only to calendars at those levels.
                      if (accessLevel == Calendars.CAL_ACCESS_EDITOR ||
                          accessLevel == Calendars.CAL_ACCESS_CONTRIBUTOR ||
                          accessLevel == Calendars.CAL_ACCESS_OWNER) {
                        long id = cur.getLong(CALENDAR_PROJECTION_ID_INDEX);
                        // The owner account is shared by all calendars of an account, so the
                        // calendar is named by its id, which the saved choice is matched on.
                        String name = String.valueOf(id);
                        String displayName = cur.getString(CALENDAR_PROJECTION_DISPLAY_NAME_INDEX);
                        calendars.add(CalendarInfo.create(id, name, displayName));
                      }
                    }
                    return calendars;
                  }
                });
          }
        });
  }

  @Override
  public Promise getSelectedCalendar() {
    // Read before the asynchronous query starts, so the saved choice as it was at call time is
    // used.
    final String calendarName = this.preferenceService.getSelectedCalendarName();
    return this.getCalendars()
      .then(new Promise.Callback<List<CalendarInfo>>() {
        @Override
        public Object run(List<CalendarInfo> calendars) throws Throwable {
          // Null means permission was denied or no calendar is writable.
          if (calendars == null || calendars.isEmpty()) return null;
          // A saved id that no longer matches any calendar yields null, so no event is added. With
          // no saved choice, the first calendar in provider order is used.
          if (calendarName != null) {
            for (CalendarInfo calendar : calendars) {
              if (calendarName.equals(calendar.getName())) return calendar;
            }
            return null;
          } else {
            return calendars.get(0);
          }
        }
      });

  }

  /**
   * Resolves null when no calendar is available. Otherwise it resolves with the id of the reminder
   * row, after inserting the event and then its reminder.
   */
  private Promise doAddLessonEvent(final Lesson lesson) {
    return getSelectedCalendar()
        .then(new Promise.Callback<CalendarInfo>() {
          @Override
          public Object run(CalendarInfo calendar) throws Throwable {
            if (calendar == null) return null;
            ContentValues vals = new ContentValues();
            vals.put(CalendarContract.Events.DTSTART, getLessonStartTime(lesson));
            vals.put(CalendarContract.Events.DTEND, getLessonEndTime(lesson));
            vals.put(CalendarContract.Events.TITLE, getLessonTitle(lesson));
            vals.put(CalendarContract.Events.DESCRIPTION, lesson.getDescription());
            vals.put(CalendarContract.Events.CALENDAR_ID, calendar.getId());
            // The provider requires a timezone on inserted events; the device default is used
            // because DTSTART and DTEND are absolute UTC milliseconds.
            vals.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // The package and app URI are stored only on API 16 and up. On those versions
            // removeLessonEvent and onIntent find the event by this URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              vals.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, CalendarServiceImpl.this.context.getPackageName());
              vals.put(CalendarContract.Events.CUSTOM_APP_URI, getLessonUri(lesson));
            }
            // Resolves with the new event's row id, which onInsertComplete parses from the
            // returned URI.
            return CalendarServiceImpl.this.handler.startInsert(CalendarContract.Events.CONTENT_URI, vals);
          }
        })
        .then(new Promise.Callback<Long>() {
          @Override
          public Object run(Long eventId) throws Throwable {
            // eventId is null when the previous step resolved null because no calendar was found.
            if (eventId == null) return null;
            ContentValues reminderValues = new ContentValues();
            // The seconds resource is converted to minutes with integer division: 900 gives a
            // 15-minute reminder and 90 gives 1.
            reminderValues.put(CalendarContract.Reminders.MINUTES, CalendarServiceImpl.this.context.getResources()
                .getInteger(R.integer.config_can_join_live_lessons_before_seconds) / 60);
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            return CalendarServiceImpl.this.handler.startInsert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
          }
        });
  }

  private static String getLessonUri(Lesson lesson) {
    return "lorbelixLesson://" + lesson.getId();
  }

  private static long getLessonStartTime(Lesson lesson) {
    // Milliseconds since the epoch, the unit that DTSTART expects.
    return lesson.getStartTime().getTime();
  }

  private static long getLessonEndTime(Lesson lesson) {
    // The duration string is parsed as minutes: a start of 1,000,000 ms and "45" give an end of
    // 3,700,000 ms. A non-numeric duration throws NumberFormatException.
    return getLessonStartTime(lesson) + (Long.parseLong(lesson.getDurationMinutes()) * 60 * 1000);
  }

  private String getLessonTitle(Lesson lesson) {
    // Builds the title from the format resource and the lesson name. The same title is used when
    // deleting on versions before API 16.
    return String.format(this.context.getString(R.string.calendar_event_title_format), lesson.getName());
  }

  /**
   * Opens the lesson named by a calendar event's app URI; intents without that extra, or on
   * versions before API 16, are ignored.
   */
  public void onIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
    if (extras != null && extras.containsKey(CalendarContract.Events.CUSTOM_APP_URI)) {
      final String uri = extras.getString(CalendarContract.Events.CUSTOM_APP_URI);
      if (uri == null) return;
      long lessonId;
      try {
        // Expected form: "lorbelixLesson://<lessonId>"
        String[] parts = uri.split("//");
        if (parts.length != 2 || !"lorbelixLesson:".equals(parts[0])) return;
        lessonId = Long.parseLong(parts[1]);
      } catch (Throwable error) {
        error.printStackTrace();
        return;
      }
      // autoDismiss is off, so the dialog stays until either the success or the error handler
      // dismisses it.
      final MaterialDialog loadingDialog = new MaterialDialog.Builder(this.context)
        .title(R.string.lessons_loading_lesson)
        .content(R.string.common_please_wait)
        .theme(Theme.LIGHT)
        .autoDismiss(false)
        .progress(true, 0)
        .show();
      // The cache is cleared first so that the opened lesson reflects current server data.
      this.lessonService.clearCache();
      // The live lesson and its recording are fetched together; the live one is preferred, and
      // when both are null nothing is opened.
      Promise.all(this.lessonService.getLiveLesson(lessonId), this.lessonService.getRecording(lessonId))
        .spread(new Promise.Spread2<Lesson, Lesson>() {
          @Override
          public Object run(Lesson liveLesson, Lesson recording) throws Throwable {
            loadingDialog.dismiss();
            Lesson lesson = liveLesson;
            if (lesson == null) lesson = recording;
            if (lesson != null) {
              CalendarServiceImpl.this.fragmentService.pushFragment(LessonDescriptionFragment.class)
                  .setLesson(lesson);
            }
            return null;
          }
        })
      .error(new Promise.Callback() {
        @Override
        public Object run(Object error) throws Throwable {
          // A failure reaching this handler still dismisses the dialog before the error is passed
          // to the default handler.
          loadingDialog.dismiss();
          CalendarServiceImpl.this.errorService.defaultErrorHandler(error);
          return null;
        }
      });
    }
  }

  /**
   * Every call uses token 0 and carries its own QueryData as the cookie, so concurrent operations
   * resolve their own promises without needing distinct tokens.
   */
  private static class QueryHandler extends AsyncQueryHandler {

    public QueryHandler(ContentResolver cr) {
      super(cr);
    }

    /**
     * AsyncQueryHandler calls this back on the thread that created the handler.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      QueryData data = (QueryData)cookie;
      try {
        data.deferred.resolve(data.callback.mapResult(cursor));
      } catch (Throwable t) {
        data.deferred.reject(t);
      } finally {
        // The cursor is closed after mapping on both success and failure, so mapResult must copy
        // out what it needs.
        if (cursor != null) cursor.close();
      }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
      QueryData data = (QueryData)cookie;
      try {
        // The last path segment of an inserted row's URI is its id. A null URI throws, and the
        // throw rejects the promise.
        data.deferred.resolve(Long.parseLong(uri.getLastPathSegment()));
      } catch (Throwable t) {
        data.deferred.reject(t);
      }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
      QueryData data = (QueryData)cookie;
      try {
        // result is the number of rows the provider deleted.
        data.deferred.resolve(result);
      } catch (Throwable t) {
        data.deferred.reject(t);
      }
    }

    /**
     * With no selection, arguments or sort order, the query covers every row in provider order.
     */
    public Promise startQuery(
        Uri uri,
        String[] projection,
        QueryCallback callback) {
      QueryData data = new QueryData();
      data.callback = callback;
      this.startQuery(0, data, uri, projection, null, null, null);
      return data.deferred.promise;
    }

    public Promise startInsert(
        Uri uri,
        ContentValues values) {
      QueryData data = new QueryData();
      this.startInsert(0, data, uri, values);
      return data.deferred.promise;
    }

    public Promise startDelete(
        Uri uri,
        String where,
        String[] values) {
      QueryData data = new QueryData();
      this.startDelete(0, data, uri, where, values);
      return data.deferred.promise;
    }
  }

  private interface QueryCallback<TResult> {
    TResult mapResult(Cursor cursor) throws Throwable;
  }

  /**
   * Binds one asynchronous provider call to its promise. callback is set only for queries, which
   * need to map a cursor.
   */
  private static class QueryData {
    public final Promise.Deferred deferred;
    public QueryCallback callback;

    public QueryData() {
      this.deferred = Promise.defer();
    }
  }
}
