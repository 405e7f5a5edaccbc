/*
 * Tests the settings page against the local backend. row() finds rows by their name text among the
 * RecyclerView's laid-out children, so the h1600dp screen keeps every row laid out. Dialog choices
 * go through pick(), which taps an item in the latest MaterialDialog's list. The calendar tests
 * grant the calendar permissions and install the Calendars content provider under the calendar
 * authority before the app starts; one of them counts its delete calls. The backend test swaps the
 * inherited backend field for a second server started on port 8081.
 */
package com.lorbelix.lorbelix_android.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.LessonJobsApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import backend.BackendServer;

/**
 * J31: the settings page, row by row; J30: its promo code row; J37: its logout. A tall screen shows
 * every row.
 */
@Config(qualifiers = "h1600dp")
public class SettingsFragmentTest extends LessonJobsApp {
    /**
     * Logout must resume the landing fragment with StartupFragment reported as top, clear the
     * logged-in flag and leave a different session cookie.
     */
    @Test
    public void logoutEndsTheSessionOnTheLandingScreen() throws Exception {
        startLoggedIn();
        String session = activity.getPreferenceService().getSessionCookie();
        ((com.google.android.material.navigation.NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings is reached here through the navigation menu, whereas openSettings calls
        // changeNavigationPage directly.
        awaitResumed(SettingsFragment.class);

        click(R.id.settings_logout_button);

        awaitResumed(InitialFragment.class);
        assertTrue(activity.isTopFragment(StartupFragment.class));
        assertFalse(activity.getPreferenceService().isUserLoggedIn());
        assertNotEquals(session, activity.getPreferenceService().getSessionCookie());
    }

    /**
     * Checks each row's value text. The Calendar row must be absent until the calendar is turned
     * on. Each remaining row must open its page, start an activity with the expected data, or show
     * the licences text.
     */
    @Test
    public void theRowsShowTheProfileAndOpenWhatTheirSettingsSay() throws Exception {
        startLoggedIn();
        openSettings();

        assertEquals("Demo Member", value("Name"));
        assertEquals("All languages", value("Lesson languages"));
        assertEquals("http://127.0.0.1:8080", value("Backend"));
        assertEquals("Change", value("Free membership"));
        assertEquals("None", value("Goals"));
        assertEquals("None", value("Experience"));
        assertNull("the calendar choice waits for the calendar", row("Calendar"));
        assertEquals("1.0", value("App version"));

        clickRow("Free membership");
        await(() -> activity.isTopFragment(SubscriptionFragment.class));
        backToSettings();
        clickRow("Contact us");
        await(() -> activity.isTopFragment(ContactFragment.class));
        backToSettings();

        clickRow("Rate us");
        // getNextStartedActivity removes the intent it returns, so each click is checked right
        // after it is made.
        assertEquals("market://details?id=com.lorbelix.lorbelix_android", shadowOf(activity).getNextStartedActivity().getDataString());
        clickRow("Terms of service");
        assertEquals(activity.getString(R.string.terms_link), shadowOf(activity).getNextStartedActivity().getDataString());
        clickRow("Privacy policy");
        assertEquals(activity.getString(R.string.privacy_policy_link), shadowOf(activity).getNextStartedActivity().getDataString());
        clickRow("Open-source licences");
        assertTrue(shows(activity.getString(R.string.settings_licences_text)));
    }

    /**
     * Choices are stored as codes such as "en", "strength" and "intermediate", while the rows show
     * labels. After logout, the next account to log in starts with empty languages and goals.
     */
    @Test
    public void theLanguageGoalAndExperienceRowsKeepWhatIsChosenUntilTheLogout() throws Exception {
        startLoggedIn();
        openSettings();

        clickRow("Lesson languages");
        await(() -> shows("German"));
        // The row first reads "All languages". Tapping German and then Finnish is expected to
        // leave English as the only language chosen.
        pick("German");
        pick("Finnish");
        clickText("Select");
        await(() -> "English".equals(value("Lesson languages")));
        assertEquals(Collections.singletonList("en"), activity.getPreferenceService().getLessonLanguages());

        clickRow("Goals");
        pick("Strength");
        clickText("Select");
        await(() -> "Strength".equals(value("Goals")));
        assertEquals(Collections.singletonList("strength"), activity.getPreferenceService().getUserGoals());

        clickRow("Experience");
        pick("Intermediate");
        clickText("Select");
        await(() -> "Intermediate".equals(value("Experience")));
        assertEquals(Collections.singletonList("intermediate"), activity.getPreferenceService().getUserExperience());

        // The next member to log in does not get them
        click(R.id.settings_logout_button);
        awaitResumed(InitialFragment.class);
        logIn("former@lorbelix.test", "former1234");
        awaitResumed(MainFragment.class);
        assertEquals(Collections.emptyList(), activity.getPreferenceService().getLessonLanguages());
        assertEquals(Collections.emptyList(), activity.getPreferenceService().getUserGoals());
    }

    /**
     * Choosing Development must move the backend row to port 8081. The finally block stops the
     * first server and puts the new one in the inherited backend field, so the logout and login
     * that follow can only succeed against 8081.
     */
    @Test
    public void theBackendRowMovesTheAppToTheDevelopmentServerAndLogoutEndsTheSession() throws Exception {
        BackendServer development = BackendServer.start(8081);
        try {
            startLoggedIn();
            openSettings();
            clickRow("Backend");
            // The item text is matched as written, trailing space included.
            pick("Development ");
            clickText("Choose");
            await(() -> "http://127.0.0.1:8081".equals(value("Backend")));
        } finally {
            // Only the development server answers from here on
            backend.stop();
            backend = development;
        }

        click(R.id.settings_logout_button);
        awaitResumed(InitialFragment.class);
        assertFalse(activity.getPreferenceService().isUserLoggedIn());

        logIn(EMAIL, PASSWORD);
        awaitResumed(MainFragment.class);
    }

    /**
     * Enabling the calendar picks Home and shows the check_on icon. Choosing Work stores its id,
     * and disabling hides the Calendar row and clears the enabled flag.
     */
    @Test
    public void theCalendarRowsTurnTheCalendarOnAndOffAndChooseOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        startLoggedIn();
        openSettings();

        clickRow("Add bookings to calendar");
        await(() -> "Home".equals(value("Calendar")));
        assertEquals(R.drawable.check_on, shadowOf(((ImageView) row("Add bookings to calendar")
                .findViewById(R.id.list_item_setting_chevron)).getDrawable()).getCreatedFromResId());

        clickRow("Calendar");
        await(() -> shows("Work"));
        pick("Work");
        clickText("Select");
        await(() -> "Work".equals(value("Calendar")));
        // The stored value is the calendar's _ID as text: Work has id 2 in the provider's cursor.
        assertEquals("2", activity.getPreferenceService().getSelectedCalendarName());

        clickRow("Add bookings to calendar");
        await(() -> row("Calendar") == null);
        assertFalse(activity.getPreferenceService().isLessonCalendarEnabled());
    }

    /**
     * After the swipe on "Besser schlafen" and its follow-up prompt, the calendar switch is tapped
     * twice. The second tap lands as soon as the enabled flag is stored. The test expects the
     * calendar to end enabled on Home, with no delete call reaching the provider.
     */
    @Test
    public void aSecondTapWhileTheBookingsLoadLeavesTheirEventsAsTheStoredSettingSays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        // deletes is static and outlives each test, so it is reset before counting.
        Calendars.deletes = 0;
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        swipe("Besser schlafen");
        clickText("No, thanks");
        openSettings();

        row("Add bookings to calendar").performClick();
        // Main-looper tasks run one at a time, so the second tap comes the moment the flag is
        // stored, before the rest of the queued enabling work.
        while (!activity.getPreferenceService().isLessonCalendarEnabled()) {
            shadowOf(getMainLooper()).runOneTask();
        }
        row("Add bookings to calendar").performClick();
        await(() -> "Home".equals(value("Calendar")));

        assertTrue(activity.getPreferenceService().isLessonCalendarEnabled());
        assertEquals(0, Calendars.deletes);
    }

    /**
     * The Send button stays disabled while the input is empty. "SPRING" is sent, and the refusal
     * shows as "Unknown promo code".
     */
    @Test
    public void aPromoCodeIsSentAndItsRefusalShownButAnEmptyOneCantBeSent() throws Exception {
        startLoggedIn();
        openSettings();

        clickRow("Promo code");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("SPRING");
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        clickText("Send");
        await(() -> shows("Unknown promo code"));
    }

    private void openSettings() throws Exception {
        // The page is switched through MainFragment. The wait lasts until the Name row reads "Demo
        // Member", so later reads see loaded profile values.
        fragment(MainFragment.class).changeNavigationPage(R.id.nav_settings);
        await(() -> fragment(SettingsFragment.class) != null && fragment(SettingsFragment.class).isResumed()
                && row("Free membership") != null && "Demo Member".equals(value("Name")));
    }

    private void backToSettings() throws Exception {
        // After popping the opened page, the wait for the Free membership row ensures the list is
        // bound again before the next clickRow.
        activity.popFragment();
        await(() -> fragment(SettingsFragment.class) != null && fragment(SettingsFragment.class).isResumed()
                && row("Free membership") != null);
    }

    /** The shown row whose name is this, or null. */
    private View row(String name) {
        RecyclerView list = view(R.id.settings_recycler_view);
        // A missing list yields null just like a missing row, and only laid-out children are
        // searched.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView rowName = list.getChildAt(i).findViewById(R.id.list_item_setting_name);
            // contentEquals compares against the row's CharSequence directly, so styled text needs
            // no conversion.
            if (rowName != null && name.contentEquals(rowName.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns null when the row is not shown, which lets awaits poll before the list is bound.
     */
    private String value(String name) {
        View row = row(name);
        return row == null ? null : ((TextView) row.findViewById(R.id.list_item_setting_value)).getText().toString();
    }

    private void clickRow(String name) {
        // performClick returns false without a listener, so that failure names the row; a missing
        // row fails with NullPointerException instead.
        assertTrue("no row " + name, row(name).performClick());
        idle();
    }

    /** Taps the item in the list of the dialog shown. */
    private void pick(String item) {
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), item)) {
                // The adapter position is the first visible position plus the child index, so a
                // scrolled list maps correctly; the id passed is 0.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** The device's calendar app as the settings rows see it: two calendars the member may write to. */
    public static class Calendars extends ContentProvider {
        /**
         * Static, so a test can read and reset the count without a reference to the provider
         * instance.
         */
        static int deletes;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query, whatever its URI, projection or selection, returns the same two
            // owner-access calendars in these four columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.OWNER_ACCOUNT,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL});
            cursor.addRow(Arrays.asList(1, "home@lorbelix.test", "Home", CalendarContract.Calendars.CAL_ACCESS_OWNER));
            cursor.addRow(Arrays.asList(2, "work@lorbelix.test", "Work", CalendarContract.Calendars.CAL_ACCESS_OWNER));
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts are accepted but kept nowhere, and no URI is returned.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deletes++;
            // The call is counted, but zero rows are reported deleted.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
