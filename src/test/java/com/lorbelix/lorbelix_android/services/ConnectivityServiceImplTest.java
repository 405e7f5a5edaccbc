package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
        await(() -> lessonNames(live).size() == 5);
        openPage("Recordings");
        await(() -> fragment(RecordingsFragment.class) != null && lessonNames(recordings()).size() == 5);
        openPage("Live lessons");
        await(() -> fragment(LiveLessonsFragment.class) != null && fragment(LiveLessonsFragment.class).isResumed());

        backend.stop();
        network(false);
        View banner = view(R.id.fragment_stack_permanent_message_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("No internet connection", ((TextView) view(R.id.fragment_stack_permanent_message)).getText().toString());

        // A pull drops the lists kept in memory; the recordings page then reads them from disk.
        final SwipeRefreshLayout pull = fragment(LiveLessonsFragment.class).getView().findViewById(R.id.lessons_swipe_layout);
        pullToRefresh(pull);
        await(() -> !pull.isRefreshing());
        openPage("Recordings");
        await(() -> fragment(RecordingsFragment.class) != null && fragment(RecordingsFragment.class).isResumed());
        await(() -> lessonNames(recordings()).size() == 5);

        network(true);
        assertEquals(View.GONE, banner.getVisibility());
    }

    private RecyclerView recordings() {
        return fragment(RecordingsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
    }

    /** The system's connectivity broadcast for the Wi-Fi network going down or up. */
    private void network(boolean connected) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idle();
    }
}
