package com.opentok.android;

/** Stand-in for OpenTok's BaseVideoCapturer: the capture size of a publisher's camera. */
public class BaseVideoCapturer {
    private final CaptureSettings captureSettings = new CaptureSettings();

    public static class CaptureSettings {
        public int width;
        public int height;
    }

    BaseVideoCapturer(int width, int height) {
        captureSettings.width = width;
        captureSettings.height = height;
    }

    public CaptureSettings getCaptureSettings() {
        return captureSettings;
    }
}
