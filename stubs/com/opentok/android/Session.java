package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for OpenTok's Session (com.opentok.android:opentok-android-sdk, which no reachable
 * registry serves): a video session that sends no media. Connecting reports onConnected and then
 * the stream of the session's other side (the teacher's camera in a lesson's teacher session);
 * publishing and subscribing report their stream and video events. Signals are logged under the
 * tag "Session". Every callback arrives on the main thread.
 */
public class Session {
    private static final String TAG = "Session";

    private final String sessionId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionListener listener;
    private boolean connected;

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError opentokError);
    }

    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onConnected(Session.this);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            listener.onStreamReceived(Session.this, new Stream());
                        }
                    }
                });
            }
        });
    }

    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    connected = false;
                    listener.onDisconnected(Session.this);
                }
            }
        });
    }

    /** Nothing to pause: the stand-in sends and receives no media. */
    public void onPause() {
    }

    public void onResume() {
    }

    public void publish(final PublisherKit publisher) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                publisher.listener.onStreamCreated(publisher, new Stream());
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                subscriber.videoListener.onVideoDataReceived(subscriber);
                subscriber.videoListener.onVideoEnabled(subscriber, "subscribeToVideo");
            }
        });
    }

    public void sendSignal(String type, String data) {
        Log.i(TAG, "signal to " + sessionId + ": " + type + ": " + data);
    }
}
