/*
 * Runs once when the app process starts, before any activity. It calls SystemServiceImpl.getFlavor
 * with the application context, then installs an AudioDevice as the OpenTok SDK's audio device.
 */
package com.lorbelix.lorbelix_android;

import androidx.multidex.MultiDexApplication;

import com.opentok.android.AudioDeviceManager;
import com.lorbelix.lorbelix_android.opentok.AudioDevice;
import com.lorbelix.lorbelix_android.services.SystemServiceImpl;

public class LorbelixApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        SystemServiceImpl.getFlavor(getApplicationContext());
        AudioDeviceManager.setAudioDevice(new AudioDevice(getApplicationContext()));
    }
}
