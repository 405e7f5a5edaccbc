/*
 * Tests push handling and analytics from outside the app. push() builds the broadcast that a push
 * arrives as, and the tests read the results from Robolectric's shadow NotificationManager and
 * from the activity that a notification's tap starts. Tracked events are checked on the test
 * backend through events(), and the offline queue is read straight from the app's shared
 * preferences. The offline test depends on its order: cut the network and the server, cause the
 * event, restore the server and the session, then go online.
 */
package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.lorbelix.lorbelix_android.MainActivity;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** J33: Mixpanel pushes; J39: the analytics events the app posts to /api/event. */
public class MixpanelServiceImplTest extends RunningApp {

    /**
     * The first push carries a CTA URI, which the tap must open as ACTION_VIEW. The second has no
     * title and no CTA, so the app name must be the title and the tap must reach MainActivity.
     */
    @Test
    public void aPushPostsANotificationWhoseTapOpensTheCtaOrElseTheApp() throws Exception {
        startLoggedIn();
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(push("Live tonight", "Core Strength starts at 19:00", "lorbelix://app/live"));
        idle();
        Notification notification = latestNotification();
        assertEquals("Live tonight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Core Strength starts at 19:00", notification.extras.getString(Notification.EXTRA_TEXT));
        // Fires the PendingIntent. Robolectric records the started activity instead of launching
        // it, and getNextStartedActivity takes it from that record.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("lorbelix://app/live", opened.getDataString());

        app.sendBroadcast(push(null, "New classes this week", null));
        idle();
        // latestNotification demands exactly one posted notification, so the first one must no
        // longer be listed beside this one.
        notification = latestNotification();
        assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Masking keeps only the SINGLE_TOP bit, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Test
    public void aPushWithoutAMessageIsDropped() throws Exception {
        startLoggedIn();
        // The title and CTA are given but mp_message is null, so no notification may be posted.
        RuntimeEnvironment.getApplication().sendBroadcast(push("Live tonight", null, "lorbelix://app/live"));
        idle();
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void theTrackedEventsReachTheBackend() throws Exception {
        startLoggedIn();
        fragment(MainFragment.class).changeNavigationPage(R.id.nav_subscription);
        await(() -> events().contains("viewpurchasecta-navigation") && events().contains("viewpricing"));
    }

    @Test
    public void anEventThatFailsOfflineIsKeptAndSentWhenBackOnline() throws Exception {
        startLoggedIn();
        online(false);
        backend.stop();
        fragment(MainFragment.class).changeNavigationPage(R.id.nav_subscription);
        await(() -> offlineEvents().contains("viewpricing"));

        // The backend is back, with the session it had, as a server that was only out of reach
        backend = BackendServer.start(8080);
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/login").openConnection();
        login.setDoOutput(true);
        login.setRequestProperty("Cookie", activity.getPreferenceService().getSessionCookie());
        login.getOutputStream().write(("{\"username\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, login.getResponseCode());
        // The app is still offline, so the queued event has not reached the backend yet.
        assertTrue(events().isEmpty());

        online(true);
        await(() -> events().contains("viewpricing") && !offlineEvents().contains("viewpricing"));
    }

    private static Intent push(String title, String message, String cta) {
        // setPackage limits delivery to this app. A null argument becomes a null extra, which is
        // how a missing field is modelled.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("mp_title", title)
                .putExtra("mp_message", message)
                .putExtra("mp_cta", cta);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification latestNotification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The names of the events the backend kept from the member. */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        // kept() also holds feedback, receipts and password-reset requests, hence the filter on
        // kind.
        for (JsonElement record : backend.kept(EMAIL)) {
            if ("event".equals(record.getAsJsonObject().get("kind").getAsString())) {
                names.add(record.getAsJsonObject().get("name").getAsString());
            }
        }
        return names;
    }

    /** The events the app keeps to send again. */
    private static String offlineEvents() {
        // Returns the raw stored string, or "" when nothing is queued. Callers test it with
        // String.contains, which is a substring match.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mixpanelPref", Context.MODE_PRIVATE).getString("offlineEvents", "");
    }
}
