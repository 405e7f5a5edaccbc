package com.opentok.android;

/** Stand-in for OpenTok's AudioDeviceManager: holds the audio device that sessions use. */
public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    public static void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }
}
