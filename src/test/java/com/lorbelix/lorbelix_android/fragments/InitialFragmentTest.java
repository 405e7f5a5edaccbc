/*
 * Checks the landing screen in two tests. The first shows its three buttons and plays a looping
 * background video once the video view gets a surface. The second checks that tapping the
 * free-lesson button after the sample lesson request has failed offline shows the generic network
 * error. No sample lesson page opens in that case.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.TextureView;
import android.view.View;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** J1: the landing screen. */
public class InitialFragmentTest extends RunningApp {
    @Test
    public void theLandingScreenLoopsTheVideoUnderItsThreeButtons() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start with no real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each created player is collected so the test can check that exactly one was made for the
        // video.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        awaitResumed(InitialFragment.class);
        for (int id : new int[] {R.id.initial_login_button, R.id.initial_sign_up_button, R.id.initial_try_free_lesson_button}) {
            assertTrue(view(id).isShown());
        }

        // The system hands the TextureView its surface once the window draws in hardware.
        TextureView video = view(R.id.startup_video_background);
        // Calling the view's listener directly with a 1080x1920 texture is what triggers the
        // player setup checked below.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);

        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
    }

    @Test
    public void tryFreeOfflineBeforeTheSampleHasLoadedShowsTheNetworkError() throws Exception {
        // Both the backend and the reported network are taken away, so the sample request fails
        // and the app also sees no active network.
        backend.stop();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        network.clearAllNetworks();
        start();
        awaitResumed(InitialFragment.class);

        // The sample call has failed: the network is down.
        await(() -> sent("GET /api/lessons") && ShadowLog.getLogs().stream()
                .anyMatch(log -> String.valueOf(log.msg).matches("---- ERROR .*/api/lessons\\?sample=1")));
        // Queued main-thread work runs here so the failed sample result is handled before the
        // button tap.
        idle();
        click(R.id.initial_try_free_lesson_button);

        assertEquals(activity.getString(R.string.network_error_generic), message());
        assertNull(fragment(SampleLessonDescriptionFragment.class));
    }
}
