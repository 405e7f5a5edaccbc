package com.opentok.android;

/**
 * Stand-in for OpenTok's BaseAudioDevice, the base of an app's own audio device. The stand-in
 * Session carries no audio, so it asks nothing of a subclass.
 */
public abstract class BaseAudioDevice {
}
