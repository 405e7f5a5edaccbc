package com.lorbelix.lorbelix_android.opentok;

import android.content.Context;

import com.opentok.android.BaseAudioDevice;

/**
 * The app's audio device for OpenTok sessions, installed by LorbelixApplication.
 */
public class AudioDevice extends BaseAudioDevice {

    public AudioDevice(Context context) {
        super();
    }
}
