package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' CastDevice: a receiver whose state is kept in memory (the
 * running app's session, the player's state and position, which advances with the clock while
 * playing, and the volume, 0..1). A media route names its device in its extras: the friendly
 * name under "com.google.android.gms.cast.EXTRA_CAST_DEVICE", and every route naming the same
 * device reaches the same receiver. The receiver reads a loaded media's length from the MP4 at its
 * content URL, and a playing media ends there (the player goes IDLE). The player's status goes,
 * on the main thread, to whatever is registered for the media namespace.
 */
public class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    /** The receivers on the network, by name. */
    private static final Map<String, CastDevice> DEVICES = new HashMap<>();

    private final String friendlyName;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<>();
    String sessionId;
    double volume = 0.5;
    int playerState = MediaStatus.PLAYER_STATE_IDLE;
    MediaInfo media;
    private long positionMs;
    private long positionSetAt;
    /** The loaded media's length in ms, -1 until it is read. */
    private long durationMs = -1;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            setPlayer(MediaStatus.PLAYER_STATE_IDLE, media, durationMs);
        }
    };

    private CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The device a route's extras name, or null when they name none. */
    public static CastDevice getFromBundle(Bundle extras) {
        // Play services' getFromBundle reads a parcelled CastDevice under this key; this stub
        // reads a name string and keeps one receiver per name.
        String name = extras == null ? null : extras.getString(EXTRA_CAST_DEVICE);
        if (name == null) {
            return null;
        }
        if (!DEVICES.containsKey(name)) {
            DEVICES.put(name, new CastDevice(name));
        }
        return DEVICES.get(name);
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
        if (media != this.media) {
            durationMs = -1;
            if (media != null) {
                readDuration(media);
            }
        }
        this.playerState = state;
        this.media = media;
        this.positionMs = position;
        this.positionSetAt = SystemClock.uptimeMillis();
        scheduleEnd();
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

    private void scheduleEnd() {
        mainHandler.removeCallbacks(end);
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && durationMs >= 0) {
            mainHandler.postDelayed(end, Math.max(0, durationMs - position()));
        }
    }

    /** Reads the media's length on another thread; a media whose length can't be read never ends. */
    private void readDuration(final MediaInfo media) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long duration = mp4DurationMs(media.contentId);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (CastDevice.this.media == media) {
                                durationMs = duration;
                                scheduleEnd();
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w("CastDevice", "can't read the length of " + media.contentId, e);
                }
            }
        }).start();
    }

    /** The length in the movie header box (moov/mvhd) of the MP4 at the URL. */
    private static long mp4DurationMs(String url) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new URL(url).openStream()))) {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                String name = new String(type, StandardCharsets.US_ASCII);
                if (name.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipNBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return duration * 1000 / timescale;
                }
                if (!name.equals("moov")) {
                    in.skipNBytes(size - header);
                }
            }
        }
    }
}
