/*
 * Drives the Cast service as the recording screen does, with no real TV. pick() runs the init
 * calls, sets the device from a route bundle and launches the receiver. Each test then steps the
 * main looper with idle(), so work started by launchReceiver completes only at that point.
 */
package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.models.Lesson;

import org.junit.Test;

/** A Cast session as the recording screen drives it: the TV picked, its app started, a recording played there. */
public class ChromeCastServiceImplTest extends RunningApp {
    @Test
    public void aSessionTornDownBeforeTheTvsAppStartedIsNoLongerConnected() throws Exception {
        start();
        ChromeCastService cast = pick("Hall TV");
        // Torn down before any idle(), so before the TV's app has started.
        cast.teardown();
        idle();
        assertFalse(cast.isConnected());
    }

    @Test
    public void theVolumeKeysWhileTheTvIsStillConnectingDoNoHarm() throws Exception {
        start();
        ChromeCastService cast = pick("Study TV");
        // Sent before any idle(), while the connection is still pending.
        cast.volumeUp();
        cast.volumeDown();
        idle();
        assertTrue(cast.isConnected());
    }

    @Test
    public void pausingAVideoAlreadyPausedKeepsTheSession() throws Exception {
        start();
        ChromeCastService cast = pick("Bedroom TV");
        // Lets the connection finish before a video is loaded.
        idle();
        Lesson recording = new Lesson();
        recording.setArchiveUrl("/media/lesson202.mp4");
        cast.startVideo(recording, 0);
        idle();
        cast.pauseVideo();
        idle();
        assertFalse(cast.isPlaying());

        // A second pause on a paused video must leave the session and the loaded video in place.
        cast.pauseVideo();
        idle();
        assertTrue(cast.isConnected());
        assertTrue(cast.isVideoLoaded());
    }

    /** Picks the TV as the recording screen's route callback does; its connection follows on the main looper. */
    private ChromeCastService pick(String tv) {
        ChromeCastService cast = activity.getChromeCastService();
        // Called in this order before setSelectedDevice, with launchReceiver last.
        cast.initMediaRouter();
        cast.initCastClientListener();
        cast.initRemoteMediaPlayer();
        Bundle route = new Bundle();
        // The device is built from the extra key that CastDevice.getFromBundle reads.
        route.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE", tv);
        cast.setSelectedDevice(CastDevice.getFromBundle(route));
        cast.launchReceiver();
        return cast;
    }
}
