/*
 * Drives the CastDevice's fields and reads status straight from them, ignoring the message text;
 * Play services' player exchanges JSON messages on the media channel.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' RemoteMediaPlayer: drives the player of the client's
 * CastDevice, and learns its status through the media channel it is registered on.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private CastDevice device;
    private MediaStatus mediaStatus;
    private MediaInfo media;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        this.statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        this.metadataListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /** Loads the media on the receiver; it fails when no receiver app runs there. */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay,
                                                  long playPosition) {
        device = Cast.device(client);
        final boolean loaded = device.sessionId != null;
        if (loaded) {
            device.setPlayer(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                    mediaInfo, playPosition);
        }
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(loaded);
            }
        });
    }

    /**
     * Returns nothing and does nothing when no media is loaded, unlike Play services, whose play,
     * pause and seek return a PendingResult.
     */
    public void play(GoogleApiClient client) {
        CastDevice receiver = Cast.device(client);
        if (receiver.media != null) {
            receiver.setPlayer(MediaStatus.PLAYER_STATE_PLAYING, receiver.media, receiver.position());
        }
    }

    public void pause(GoogleApiClient client) {
        CastDevice receiver = Cast.device(client);
        if (receiver.media != null) {
            receiver.setPlayer(MediaStatus.PLAYER_STATE_PAUSED, receiver.media, receiver.position());
        }
    }

    public void seek(GoogleApiClient client, long position, int resumeState) {
        CastDevice receiver = Cast.device(client);
        if (receiver.media != null) {
            int state = resumeState == RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING : receiver.playerState;
            receiver.setPlayer(state, receiver.media, position);
        }
    }

    /** The last status the receiver sent, or null before any. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /**
     * Reads the device's live position rather than estimating from the last status.
     */
    public long getApproximateStreamPosition() {
        return device == null ? 0 : device.position();
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        device = castDevice;
        mediaStatus = new MediaStatus(castDevice.playerState);
        if (castDevice.media != media) {
            media = castDevice.media;
            if (metadataListener != null) {
                metadataListener.onMetadataUpdated();
            }
        }
        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
    }
}
