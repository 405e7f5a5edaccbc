/*
 * Tests the offline banner and the lesson lists' disk cache on the main screen. The first test
 * loads both lists online, then stops the backend and goes offline. A pull to refresh must still
 * leave five recordings, and the banner must follow online(). The second test fakes a Wi-Fi loss
 * broadcast while mobile data stays active.
 */
package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.fragments.LiveLessonsFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Losing and getting back the connection on the main screen. */
public class ConnectivityServiceImplTest extends RunningApp {
    @Test
    public void offlineTheBannerShowsAndListsComeFromTheDiskCache() throws Exception {
        startLoggedIn();
        clickText("Later");
        await(() -> fragment(LiveLessonsFragment.class) != null && fragment(LiveLessonsFragment.class).getView() != null);
        final RecyclerView live = fragment(LiveLessonsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        // Both lists are loaded while online, so they exist on disk before the backend stops.
        await(() -> lessonNames(live).size() == 5);
        openPage("Recordings");
        await(() -> fragment(RecordingsFragment.class) != null && lessonNames(recordings()).size() == 5);
        openPage("Live lessons");
        awaitResumed(LiveLessonsFragment.class);

        // The backend is stopped as well as the connection, so no request can succeed and only
        // cached lists can fill the page.
        backend.stop();
        online(false);
        View banner = view(R.id.fragment_stack_permanent_message_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("No internet connection", ((TextView) view(R.id.fragment_stack_permanent_message)).getText().toString());

        // A pull drops the lists kept in memory; the recordings page then reads them from disk.
        final SwipeRefreshLayout pull = fragment(LiveLessonsFragment.class).getView().findViewById(R.id.lessons_swipe_layout);
        pullToRefresh(pull);
        await(() -> !pull.isRefreshing());
        openPage("Recordings");
        awaitResumed(RecordingsFragment.class);
        // The same five recordings, now with no backend.
        await(() -> lessonNames(recordings()).size() == 5);

        online(true);
        // Coming back online hides the banner again.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void whenTheWifiDropsButMobileDataStaysTheAppStaysOnline() throws Exception {
        startLoggedIn();
        online(true);
        // The Wi-Fi drops while mobile data carries on; the system announces the Wi-Fi's change
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // The Wi-Fi network reads as disconnected and the active network as connected mobile data.
        // The broadcast carries only the Wi-Fi's info, so the banner must stay hidden and the
        // mobile state must be reported.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(mobile);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idle();

        assertEquals(View.GONE, view(R.id.fragment_stack_permanent_message_container).getVisibility());
        assertTrue(activity.getConnectivityService().isMobile());
    }

    private RecyclerView recordings() {
        // Assumes the recordings page has its view.
        return fragment(RecordingsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
    }
}
