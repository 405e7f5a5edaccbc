/*
 * Manages one Cast session for playing lesson videos on a receiver app. initMediaRouter must run
 * first: it builds the route selector and callback that addRouterCallback registers for discovery.
 * Selecting a route creates the listener and player, stores the device and connects a
 * GoogleApiClient. On connection the receiver app is launched, the player's channel is attached
 * and ChromeCastOnConnected is posted; after a suspension the channel is only reattached.
 * startVideo loads a lesson, status updates track playback and report the end, and teardown is the
 * shared exit that resets all session fields.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.events.ChromeCastOnConnected;
import com.lorbelix.lorbelix_android.events.ChromeCastOnDisconnected;
import com.lorbelix.lorbelix_android.events.ChromeCastOnStartApplication;
import com.lorbelix.lorbelix_android.events.ChromeCastOnVideoEnded;
import com.lorbelix.lorbelix_android.events.ChromeCastOnVideoLoaded;
import com.lorbelix.lorbelix_android.models.Lesson;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class ChromeCastServiceImpl implements ChromeCastService {

    /**
     * Step on Cast's 0.0 to 1.0 volume scale, e.g. 0.97 up becomes min(1.02, 1.0) = 1.0.
     */
    public static final double VOLUME_INCREMENT = 0.05;
    private Context context;
    private LessonService lessonService;
    /**
     * Set by onConnectionSuspended so the next onConnected reattaches the channel instead of
     * launching the receiver app again.
     */
    private boolean mWaitingForReconnect = false;
    /**
     * True only after launchApplication succeeds; teardown stops the remote app only while this is
     * set.
     */
    private boolean mApplicationStarted = false;
    /**
     * Set when a load succeeds and cleared by teardown; gates the ended event so an idle status
     * before any load is not reported as an end.
     */
    private boolean mVideoIsLoaded;
    private boolean mIsPlaying;
    /**
     * Session id from the launch result, passed to stopApplication in teardown.
     */
    private String mSessionId;
    private GoogleApiClient mApiClient;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    private CastDevice mSelectedDevice;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private Cast.Listener mCastClientListener;

    public ChromeCastServiceImpl(Context context, LessonService lessonService) {
        this.context = context;
        this.lessonService = lessonService;
    }

    @Override
    public void initMediaRouter(){
        mMediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        // Routes are limited to devices that can run the receiver app named by config_cast_app_id,
        // the same id that launchApplication starts.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(
                                context.getString(R.string.config_cast_app_id)))
                .build();
        // Created here but registered only by addRouterCallback, so this method must run before
        // that one.
        mMediaRouterCallback = new MediaRouterCallback();
    }

    /**
     * Loads the lesson's archive URL as a buffered HLS stream titled with the lesson name,
     * autoplaying from currentPosition in milliseconds. It needs the player and client that route
     * selection creates; without them the call throws, and the exception is caught and logged.
     */
    @Override
    public void startVideo(Lesson lesson, int currentPosition){
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, lesson.getName());
        MediaInfo mediaInfo = new MediaInfo.Builder(lessonService.getLessonArchiveUrl(lesson))
                .setContentType("video/m3u8")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .build();
        try{
            mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, currentPosition).setResultCallback(
                    new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            // Only a successful load marks the video loaded and posts the event; a
                            // failed load changes nothing.
                            if(mediaChannelResult.getStatus().isSuccess()){
                                mVideoIsLoaded = true;
                                EventBus.getDefault().post(new ChromeCastOnVideoLoaded());
                            }
                        }
                    });
        }catch(Exception ex){
            Log.d("ChromeCast", "Exception during startVideo");
            ex.printStackTrace();
        }
    }

    @Override
    public void addRouterCallback(){
        // The discovery flag makes the router scan actively while this callback is registered;
        // removeRouterCallback stops it.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    @Override
    public void removeRouterCallback(){
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    @Override
    public void initCastClientListener(){
        mCastClientListener = new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {
            }

            @Override
            public void onVolumeChanged() {
            }

            @Override
            public void onApplicationDisconnected(int statusCode) {
                // The receiver app disconnecting ends the whole local session.
                ChromeCastServiceImpl.this.teardown();
            }
        };
    }

    @Override
    public void initRemoteMediaPlayer(){
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(
                new RemoteMediaPlayer.OnStatusUpdatedListener() {
                    @Override
                    public void onStatusUpdated() {
                        if(mRemoteMediaPlayer != null){
                            MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                            if(mediaStatus != null){
                                // Recomputed on every status update, so a buffering or paused
                                // player counts as not playing.
                                mIsPlaying = ( mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING );
                                // An idle player after a successful load is reported as the end of
                                // the video.
                                if(mVideoIsLoaded && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE){
                                    EventBus.getDefault().post(new ChromeCastOnVideoEnded());
                                }
                            }
                        }
                    }
                }
        );
        mRemoteMediaPlayer.setOnMetadataUpdatedListener(
                new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                    @Override
                    public void onMetadataUpdated() {

                    }
                }
        );
    }

    @Override
    public void launchReceiver() {
        // The options bind the client to mSelectedDevice and send receiver-app events to
        // mCastClientListener, so both must be set first, as onRouteSelected does.
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);
        ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
        ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();
        mApiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();
        // Connects asynchronously; the outcome arrives in ConnectionCallbacks.onConnected or
        // ConnectionFailedListener.
        mApiClient.connect();
    }

    /**
     * Called with the connection hint after a suspension, or with null after a fresh launch. If
     * the hint says the app stopped, the session ends; otherwise the player is registered for its
     * namespace so its status messages reach it. A player already cleared by teardown gives the
     * NullPointerException that is caught.
     */
    @Override
    public void reconnectChannels(Bundle hint) {
        if ((hint != null) && hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            Log.d("ChromeCast", "App is no longer running");
            teardown();
        } else {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(
                        mApiClient,
                        mRemoteMediaPlayer.getNamespace(),
                        mRemoteMediaPlayer);
            } catch (IOException | NullPointerException e) {
                Log.d("ChromeCast", "Exception while creating media channel ", e);
                teardown();
            }
        }
    }

    @Override
    public void teardown() {
        if (mApiClient != null) {
            // The remote app is stopped and the channel removed only when it was started and the
            // client can still send.
            if (mApplicationStarted) {
                if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                    try {
                        Cast.CastApi.stopApplication(mApiClient, mSessionId);
                        if (mRemoteMediaPlayer != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(
                                    mApiClient,
                                    mRemoteMediaPlayer.getNamespace());
                            mRemoteMediaPlayer = null;
                        }
                    } catch (IOException e) {
                        Log.e("ChromeCast", "Exception while removing application " + e);
                    } catch (IllegalStateException ex){
                        Log.e("ChromeCast", "Illegal state of API client " + ex);
                    }
                }
                // Cleared even when stopping failed, so a repeated teardown does not try again.
                mApplicationStarted = false;
            }
            mApiClient.disconnect();
            // Selecting the default route unselects the cast route in the router.
            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
            mApiClient = null;
        }
        // These resets run even when mApiClient is already null, so teardown can be called
        // repeatedly, e.g. after a failed launch and again on disconnect.
        mSelectedDevice = null;
        mRemoteMediaPlayer = null;
        mVideoIsLoaded = false;
        mIsPlaying = false;
        mWaitingForReconnect = false;
    }

    @Override
    public void playVideo(){
        // A missing player or client, or a disconnected client, is treated as a lost session and
        // torn down.
        if(mRemoteMediaPlayer != null && mApiClient != null && mApiClient.isConnected()){
            try{
                mRemoteMediaPlayer.play(mApiClient);
            }catch (IllegalStateException ex){
                Log.e("ChromeCast", "Lost connection with ChromeCast during playing of the video " + ex);
                teardown();
            }
        }else{
            teardown();
        }
    }

    @Override
    public void pauseVideo(){
        // As in playVideo, only a missing connection piece tears the session down; pausing a video
        // that is not playing changes nothing.
        if(mRemoteMediaPlayer != null && mApiClient != null && mApiClient.isConnected()){
            try{
                mRemoteMediaPlayer.pause(mApiClient);
            }catch (IllegalStateException ex){
                Log.e("ChromeCast", "Lost connection with ChromeCast during pausing of of the video " + ex);
                teardown();
            }
        }else{
            teardown();
        }
    }

    @Override
    public void seekVideo(int pos, boolean play){
        // true resumes playback after the seek; false keeps the current play or pause state.
        if(play){
            mRemoteMediaPlayer.seek(mApiClient, pos, RemoteMediaPlayer.RESUME_STATE_PLAY);
        }else{
            mRemoteMediaPlayer.seek(mApiClient, pos, RemoteMediaPlayer.RESUME_STATE_UNCHANGED);
        }
    }

    @Override
    public void volumeUp(){
        if(mRemoteMediaPlayer != null && mApiClient != null && mApiClient.isConnected()){
            // Nothing is sent at full volume; 1.0 fails the check below.
            double current = Cast.CastApi.getVolume(mApiClient);
            if (current < 1.0) {
                try {
                    Cast.CastApi.setVolume(mApiClient,
                            Math.min(current + VOLUME_INCREMENT, 1.0));
                } catch (Exception e) {
                    Log.e("ChromeCast", "unable to set volume", e);
                }
            }
        }else{
            Log.e("ChromeCast", "dispatchKeyEvent - volume up");
        }
    }

    @Override
    public void volumeDown(){
        if(mRemoteMediaPlayer != null && mApiClient != null && mApiClient.isConnected()){
            double current = Cast.CastApi.getVolume(mApiClient);
            // Nothing is sent at zero; e.g. 0.03 becomes max(-0.02, 0.0) = 0.0.
            if (current > 0.0) {
                try {
                    Cast.CastApi.setVolume(mApiClient,
                            Math.max(current - VOLUME_INCREMENT, 0.0));
                } catch (Exception e) {
                    Log.e("ChromeCast", "unable to set volume", e);
                }
            }
        }else{
            Log.e("ChromeCast", "dispatchKeyEvent - volume down");
        }
    }

    @Override
    public boolean isConnected(){
        // Connection is judged by the player's existence, which route selection creates and
        // teardown clears.
        return mRemoteMediaPlayer != null;
    }

    @Override
    public boolean isVideoLoaded(){
        return mVideoIsLoaded;
    }

    @Override
    public boolean isPlaying(){
        return mIsPlaying;
    }

    @Override
    public int getVideoPosition(){
        // Approximate position in milliseconds cut to int; 0 when there is no player.
        return mRemoteMediaPlayer != null ? (int) mRemoteMediaPlayer.getApproximateStreamPosition() : 0;
    }

    @Override
    public MediaRouteSelector getRouteSelector(){
        return mMediaRouteSelector;
    }

    @Override
    public String getDeviceName(){
        // Needs a selected device; it is null before a route is selected and after teardown.
        return mSelectedDevice.getFriendlyName();
    }

    @Override
    public MediaRouter getMediaRouter(){
        return mMediaRouter;
    }

    @Override
    public void setSelectedDevice(CastDevice castDevice){
        mSelectedDevice = castDevice;
    }

    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            initCastClientListener();
            initRemoteMediaPlayer();
            setSelectedDevice(CastDevice.getFromBundle(info.getExtras()));
            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Only posts the event; the session fields are not reset here.
            EventBus.getDefault().post(new ChromeCastOnDisconnected());
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Any connection failure ends the session.
            teardown();
        }
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle hint) {
            // After a suspension the receiver app is still expected to run, so only the channel is
            // reattached.
            if (mWaitingForReconnect) {
                mWaitingForReconnect = false;
                reconnectChannels(hint);
            } else {
                try {
                    // Posted before the launch result is known.
                    EventBus.getDefault().post(new ChromeCastOnStartApplication());
                    // With relaunch false, an already running instance of the app is joined rather
                    // than restarted.
                    Cast.CastApi.launchApplication(mApiClient, context.getString(R.string.config_cast_app_id), false)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        @Override
                                        public void onResult(Cast.ApplicationConnectionResult result) {
                                            Status status = result.getStatus();
                                            if (status.isSuccess()) {
                                                mSessionId = result.getSessionId();
                                                mApplicationStarted = true;
                                                // A null hint skips the app-stopped check, so only
                                                // the channel is registered.
                                                reconnectChannels(null);
                                                EventBus.getDefault().post(new ChromeCastOnConnected());
                                            } else {
                                                teardown();
                                            }
                                        }
                                    }
                            );
                } catch (Exception e) {
                    Log.e("ChromeCast", "Launch ChromeCast application exception");
                    teardown();
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The client reconnects on its own; this flag picks the path onConnected takes.
            mWaitingForReconnect = true;
        }
    }
}
