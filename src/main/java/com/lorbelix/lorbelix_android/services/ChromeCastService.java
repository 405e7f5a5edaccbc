package com.lorbelix.lorbelix_android.services;

import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.lorbelix.lorbelix_android.models.Lesson;

/**
 * Controls Cast device selection, the connection and remote video playback for a lesson.
 */
public interface ChromeCastService {
  void launchReceiver();
  void teardown();
  void setSelectedDevice(CastDevice device);
  boolean isConnected();
  boolean isVideoLoaded();
  boolean isPlaying();
  void volumeUp();
  void volumeDown();
  void playVideo();
  void pauseVideo();
  void startVideo(Lesson lesson, int startPosition);
  String getDeviceName();
  void reconnectChannels(Bundle extras);
  int getVideoPosition();
  /**
   * Moves the video to the given position in milliseconds; play resumes playback there, and
   * false leaves the play state as it was.
   */
  void seekVideo(int pos, boolean play);
  void initRemoteMediaPlayer();
  void initCastClientListener();
  void initMediaRouter();
  void addRouterCallback();
  void removeRouterCallback();
  MediaRouteSelector getRouteSelector();
  MediaRouter getMediaRouter();
}
