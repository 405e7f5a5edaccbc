package com.opentok.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for OpenTok's Session (com.opentok.android:opentok-android-sdk, which no reachable
 * registry serves): a video session that sends no media. Connecting reports onConnected and then
 * the stream of the session's other side (the teacher's camera in a lesson's teacher session), or
 * onError with no network connected; publishing and subscribing report their stream and video
 * events. Signals are logged under the tag "Session". Every callback arrives on the main thread.
 * The other side of a session (a test, as the teacher) finds it with getConnected and starts and
 * ends its streams there.
 */
public class Session {
    private static final String TAG = "Session";
    /** The connected sessions by session id, the latest to connect. */
    private static final Map<String, Session> CONNECTED = new HashMap<>();

    private final Context context;
    private final String sessionId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionListener listener;
    private boolean connected;
    private final List<Stream> remoteStreams = new ArrayList<>();

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError opentokError);
    }

    public Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    listener.onError(Session.this, new OpentokError("could not connect: no network"));
                    return;
                }
                connected = true;
                CONNECTED.put(sessionId, Session.this);
                listener.onConnected(Session.this);
                startRemoteStream();
            }
        });
    }

    /** The connected session with this id (the latest to connect), or null. */
    public static Session getConnected(String sessionId) {
        return CONNECTED.get(sessionId);
    }

    /** The other side starts a stream; it is reported as received. */
    public Stream startRemoteStream() {
        final Stream stream = new Stream();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    remoteStreams.add(stream);
                    listener.onStreamReceived(Session.this, stream);
                }
            }
        });
        return stream;
    }

    /** The other side ends one of its streams; it is reported as dropped. */
    public void endRemoteStream(final Stream stream) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && remoteStreams.remove(stream)) {
                    listener.onStreamDropped(Session.this, stream);
                }
            }
        });
    }

    /** The other side's streams, oldest first. */
    public List<Stream> getRemoteStreams() {
        return new ArrayList<>(remoteStreams);
    }

    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    connected = false;
                    CONNECTED.remove(sessionId, Session.this);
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
                // This throws unless a publisher listener is set; OpenTok's publish needs none.
                publisher.listener.onStreamCreated(publisher, new Stream());
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This throws unless a video listener is set, and it never reports
                // SubscriberListener.onConnected; OpenTok's subscribe needs no video listener and
                // reports onConnected.
                subscriber.videoListener.onVideoDataReceived(subscriber);
                subscriber.videoListener.onVideoEnabled(subscriber, "subscribeToVideo");
            }
        });
    }

    public void sendSignal(String type, String data) {
        Log.i(TAG, "signal to " + sessionId + ": " + type + ": " + data);
    }
}
