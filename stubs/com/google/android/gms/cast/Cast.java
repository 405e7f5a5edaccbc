/*
 * Keeps each receiver's session, volume and message channels in fields of the CastDevice named by
 * the client's options, so every call acts at once on that object and nothing goes to a receiver.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' Cast API (play-services-cast, which no reachable registry
 * serves). Its calls go to the receiver state that the client's CastDevice keeps in memory.
 * A call on a client that is not connected throws IllegalStateException.
 */
public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
    public static final Api<CastOptions> API = new Api<>();

    private Cast() {
    }

    static CastDevice device(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getOptions(API).device;
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    public static final class CastOptions {
        final CastDevice device;
        final Listener listener;

        private CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device, listener);
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            private Builder(CastDevice device, Listener listener) {
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(device, listener);
            }
        }
    }

    public static final class CastApi {
        private CastApi() {
        }

        /** Starts (or joins) the receiver app and answers with its session id. */
        public static PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            CastDevice device = device(client);
            if (device.sessionId == null || relaunchIfRunning) {
                device.sessionId = UUID.randomUUID().toString();
            }
            final String sessionId = device.sessionId;
            // This result is complete when returned, whereas Play services completes it only after
            // the receiver answers.
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public Status getStatus() {
                    return new Status(true);
                }
            });
        }

        public static void stopApplication(GoogleApiClient client, String sessionId) {
            CastDevice device = device(client);
            if (sessionId != null && sessionId.equals(device.sessionId)) {
                device.sessionId = null;
                device.setPlayer(MediaStatus.PLAYER_STATE_IDLE, null, 0);
            }
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                       MessageReceivedCallback callbacks) throws IOException {
            device(client).channels.put(namespace, callbacks);
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            device(client).channels.remove(namespace);
        }

        public static double getVolume(GoogleApiClient client) {
            return device(client).volume;
        }

        public static void setVolume(GoogleApiClient client, double volume) throws IOException {
            CastDevice device = device(client);
            device.volume = Math.max(0, Math.min(volume, 1));
            final Listener listener = client.getOptions(API).listener;
            device.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVolumeChanged();
                }
            });
        }
    }
}
