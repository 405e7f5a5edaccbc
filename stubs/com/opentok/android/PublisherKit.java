/*
 * Renders no camera: the name is ignored, the view is a coloured placeholder, the capturer reports
 * a fixed 640x480, and the audio and video flags are only stored.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for OpenTok's PublisherKit: the local camera's stream. Its view is a plain
 * placeholder (a blue-grey panel), and its capturer reports 640x480.
 */
public class PublisherKit {
    private final View view;
    private final BaseVideoCapturer capturer = new BaseVideoCapturer(640, 480);
    PublisherListener listener;
    private boolean publishAudio = true;
    private boolean publishVideo = true;

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError opentokError);
    }

    protected PublisherKit(Context context, String name) {
        view = new View(context);
        view.setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64));
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public View getView() {
        return view;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }
}
