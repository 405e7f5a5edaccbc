/*
 * Renders no video: the view is a coloured placeholder and the audio flag is only stored;
 * SubscriberListener is declared, but this stub has no setter for one and never calls it.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for OpenTok's SubscriberKit: a subscription to someone's stream. Its view is a plain
 * placeholder (a dark slate panel).
 */
public class SubscriberKit {
    private final Stream stream;
    private final View view;
    VideoListener videoListener;
    private boolean subscribeToAudio = true;

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError opentokError);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        view = new View(context);
        view.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }
}
