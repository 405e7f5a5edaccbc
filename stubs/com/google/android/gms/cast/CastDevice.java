package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' CastDevice: a receiver whose state is kept in memory (the
 * running app's session, the player's state and position, which advances with the clock while
 * playing, and the volume, 0..1). A media route names its device in its extras: the friendly
 * name under "com.google.android.gms.cast.EXTRA_CAST_DEVICE". The player's status goes, on the
 * main thread, to whatever is registered for the media namespace.
 */
public class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String friendlyName;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<>();
    String sessionId;
    double volume = 0.5;
    int playerState = MediaStatus.PLAYER_STATE_IDLE;
    MediaInfo media;
    private long positionMs;
    private long positionSetAt;

    private CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The device a route's extras name, or null when they name none. */
    public static CastDevice getFromBundle(Bundle extras) {
        String name = extras == null ? null : extras.getString(EXTRA_CAST_DEVICE);
        return name == null ? null : new CastDevice(name);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    long position() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return positionMs + SystemClock.uptimeMillis() - positionSetAt;
        }
        return positionMs;
    }

    void setPlayer(int state, MediaInfo media, long position) {
        this.playerState = state;
        this.media = media;
        this.positionMs = position;
        this.positionSetAt = SystemClock.uptimeMillis();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Cast.MessageReceivedCallback channel = channels.get(RemoteMediaPlayer.NAMESPACE);
                if (channel != null) {
                    channel.onMessageReceived(CastDevice.this, RemoteMediaPlayer.NAMESPACE, "MEDIA_STATUS");
                }
            }
        });
    }
}
