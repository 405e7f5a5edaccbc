/*
 * Runs a live lesson's video over two OpenTok sessions: a teacher session, whose stream it
 * subscribes to, and a student session, where it publishes the student's camera when asked. The
 * constructor asks the lesson service to attend the class, and the session ids and tokens that
 * come back drive connect, which opens both sessions with this same object as listener. SDK
 * callbacks are routed by comparing the session or publisher reference against the fields. Views
 * go to a Listener to attach or detach as streams appear, drop, pause or resume. A destroyed flag
 * stops a late attend reply from connecting and limits session errors to a single unrecoverable
 * report.
 */
package com.lorbelix.lorbelix_android.opentok;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.TokBoxSession;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.ArrayList;

public class LiveLessonOpentokSession
    implements Session.SessionListener, SubscriberKit.SubscriberListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener {
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs
     * this object; reloadInterface uses it.
     */
    private Handler handler = new Handler();
    /**
     * Receives the teacher subscriber's view and the student publisher's view to place in the UI;
     * the same view can be reattached several times, since configureView, reloadInterface,
     * onStreamCreated and onVideoDataReceived each do so.
     */
    public interface Listener {
        void detachTeacherView(View view);
        void detachStudentView(View view);
        void reattachTeacherView(View view);
        void reattachStudentView(View view);
        void teacherConnected();
        void teacherDisconnected();
        void unrecoverableError(Object error);
        void videoEnabled();
        void videoDisabled();
    }
    private final Services services;
    private final Context context;
    private final Profile profile;
    private final Listener listener;

    /**
     * False until the first resume, which is taken as the initial start rather than a return from
     * pause.
     */
    private boolean resumeHasRun;
    /**
     * Set by destroy and never cleared; read by the attend callbacks and by the session error
     * handler.
     */
    private boolean destroyed;

    //———— Opentok ————
    private TokBoxSession sessionInfo;
    private Session teacherSession;
    private Session studentSession;
    /**
     * Each is true between the session's onConnected and onDisconnected; only the student flag is
     * read, to decide whether publishing can start at once.
     */
    private boolean studentSessionConnected;
    private boolean teacherSessionConneted;
    private Publisher studentPublisher;
    private Subscriber teacherSubscriber;
    /**
     * teacherStreams holds every stream received on the teacher session in arrival order, so a
     * dropped subscribed stream can be replaced by the oldest remaining one; studentStreams
     * records streams the student publisher created.
     */
    private ArrayList<Stream> studentStreams;
    private ArrayList<Stream> teacherStreams;

    //———— Opentok: public streams ————
    private boolean shouldPublishStudentVideo;

    //———— Lifecycle ————
    public LiveLessonOpentokSession(Services services, Context context, Lesson lesson, Profile profile, Listener listener){
        this.services = services;
        this.context = context;
        this.profile = profile;
        this.listener = listener;

        this.studentStreams = new ArrayList<>();
        this.teacherStreams = new ArrayList<>();

        this.log("create: lessonId: %d", lesson.getId());
        // Nothing connects until attendLiveClass succeeds, nor after destroy; if it fails before
        // destroy, the listener gets an unrecoverable error and no session is created.
        services.getLessonService().attendLiveClass(lesson)
            .then(new Promise.Callback<TokBoxSession>() {
                @Override
                public Object run(TokBoxSession info) {
                    sessionInfo = info;
                    if (!destroyed) {
                        connect();
                    }
                    return null;
                }
            })
            .error(new Promise.Callback<Object>() {
                @Override
                public Object run(Object error) {
                    if (!destroyed) {
                        listener.unrecoverableError(error);
                    }
                    return null;
                }
            });
    }


    /**
     * Only reattaches views that already exist; before a publisher or subscriber is created this
     * does nothing.
     */
    public void configureView(){
        log("configureView");
        if (studentPublisher != null) {
            listener.reattachStudentView(studentPublisher.getView());
        }
        if (teacherSubscriber != null) {
            listener.reattachTeacherView(teacherSubscriber.getView());
        }
    }

    public void resume(){
        this.log("resume: resumeHasRun: %b", this.resumeHasRun);
        // The first resume only marks the session as started
        if(!resumeHasRun){
            this.resumeHasRun = true;
        }
        else{
            // Turns back on the teacher audio that pause switched off; views are not reattached
            // here but by reloadInterface after its delay.
            if(this.teacherSession != null){
                this.teacherSession.onResume();
                if(this.teacherSubscriber != null){
                    this.teacherSubscriber.setSubscribeToAudio(true);
                }
            }
            if(this.studentSession != null){
                this.studentSession.onResume();
            }
            reloadInterface();
        }
    }

    /**
     * Pauses both sessions, detaches both views and mutes the teacher's audio; the matching resume
     * only undoes this once the first resume has already run.
     */
    public void pause(){
        this.log("pause");
        if(this.teacherSession != null){
            this.teacherSession.onPause();
            if(this.teacherSubscriber != null){
                listener.detachTeacherView(teacherSubscriber.getView());
                this.teacherSubscriber.setSubscribeToAudio(false);
            }
        }
        if(this.studentSession != null){
            this.studentSession.onPause();
            if(this.studentPublisher != null){
                listener.detachStudentView(this.studentPublisher.getView());
            }
        }
    }

    public void destroy(){
        // log goes through the system service, so it is skipped when that service is unavailable.
        if(this.services != null && this.services.getSystemService() != null){
            this.log("destroy");
        }
        this.destroyed = true;
        // Nulling each reference means onDisconnected callbacks that arrive later match neither
        // session field, so the per-session disconnect handlers do not run for them.
        if(this.teacherSession != null){
            this.teacherSession.disconnect();
            this.teacherSession = null;
        }
        if(this.studentSession != null){
            this.studentSession.disconnect();
            this.studentSession = null;
        }
    }

    //———— Public streams control ————

    public void setPublishStudentVideo(boolean publishStudentVideo) {
        // Three cases: true with a connected session and no publisher creates one; an existing
        // publisher has its video toggled and its view attached or detached; otherwise only the
        // flag is stored. For example, true before the student session connects just stores the
        // flag, and publishing starts in onStudentSessionConnected.
        this.shouldPublishStudentVideo = publishStudentVideo;
        if(publishStudentVideo && this.studentSessionConnected && this.studentPublisher == null){
            this.publishStudentVideo();
        }
        else if(this.studentPublisher != null){
            this.studentPublisher.setPublishVideo(publishStudentVideo);
            if(publishStudentVideo){
                listener.reattachStudentView(studentPublisher.getView());
            } else{
                listener.detachStudentView(studentPublisher.getView());
            }
        }
    }

    /**
     * Returns the requested state, not whether a publisher is actually running.
     */
    public boolean getPublishStudentVideo() {
        return this.shouldPublishStudentVideo;
    }

    /**
     * Signals go on the student session only and are dropped without notice while it is null,
     * before connect or after a disconnect or destroy.
     */
    public void sendChatMessage(String message){
        if(this.studentSession != null){
            this.studentSession.sendSignal("chatmsg", message);
        }
    }

    public void sendStudentName(String name){
        if(this.studentSession != null){
            this.studentSession.sendSignal("noStream", name);
        }
    }

    /**
     * Returns the student camera's capture size, or null when the publisher, its capturer or its
     * capture settings do not exist yet.
     */
    public android.graphics.Point getVideoSize(){
        if(this.studentPublisher != null && this.studentPublisher.getCapturer() != null && this.studentPublisher.getCapturer().getCaptureSettings() != null){
            BaseVideoCapturer.CaptureSettings captureSettings = this.studentPublisher.getCapturer().getCaptureSettings();
            return new android.graphics.Point(captureSettings.width, captureSettings.height);
        }
        return null;
    }

    //———— Opentok: connection ————
    private void connect(){
        // Needs sessionInfo to be set first, which the attend callback does before calling this;
        // only missing sessions are created.
        this.log("connect");
        if(this.teacherSession == null){
            this.createTeacherSession();
        }
        if(this.studentSession == null){
            this.createStudentSession();
        }
    }

    private void createTeacherSession() {
        // Both sessions share one API key resource but use different session ids and tokens; the
        // listener is set before connect so onConnected is not missed.
        String apiKey = this.context.getResources().getString(R.string.config_opentok_api_key);
        this.teacherSession = new Session(this.context, apiKey, this.sessionInfo.getTokboxTeacherSessionId());
        this.teacherSession.setSessionListener(this);
        this.teacherSession.connect(this.sessionInfo.getTokboxTeacherToken());
    }

    private void createStudentSession() {
        String apiKey = this.context.getResources().getString(R.string.config_opentok_api_key);
        this.studentSession = new Session(this.context, apiKey, this.sessionInfo.getTokboxStudentSessionId());
        this.studentSession.setSessionListener(this);
        this.studentSession.connect(this.sessionInfo.getTokboxStudentToken());
    }


    // ———— Opentok: subscriber/publisher connectivity ————
    @Override
    public void onConnected(Session session) {
        // A callback from a session no longer held in either field, for instance after destroy,
        // matches neither branch and is ignored.
        if(session == this.studentSession) {
            this.onStudentSessionConnected();
        }
        else if(session == this.teacherSession){
            this.onTeacherSessionConnected();
        }
    }

    private void onStudentSessionConnected(){
        this.log("onStudentSessionConnected");
        this.studentSessionConnected = true;
        if(this.studentPublisher == null && this.shouldPublishStudentVideo){
            this.publishStudentVideo();
        }
    }

    private void publishStudentVideo() {
        log("onStudentSessionConnected: publishStudentVideo");
        // The publisher sends video only, with audio off, and is named with the profile's display
        // name; it is published on the student session, which the callers expect to be connected.
        this.studentPublisher = new Publisher(this.context, this.profile.getDisplayName());
        this.studentPublisher.setPublishAudio(false);
        this.studentPublisher.setPublishVideo(true);
        this.studentPublisher.setPublisherListener(this);
        this.studentSession.publish(this.studentPublisher);
    }

    public void onTeacherSessionConnected(){
        this.log("onTeacherSessionConnected");
        // Only records the state; teacherConnected is reported when a teacher stream is
        // subscribed, not here.
        this.teacherSessionConneted = true;
    }

    @Override
    public void onDisconnected(Session session) {
        if(session == this.studentSession){
            this.onStudentSessionDisconnected();
        }
        else if(session == this.teacherSession){
            this.onTeacherSessionDisconnected();
        }
    }

    private void onStudentSessionDisconnected(){
        this.log("onStudentSessionDisconnected");
        this.studentSessionConnected = false;
        if(this.studentPublisher != null){
            listener.detachStudentView(this.studentPublisher.getView());
        }
        // Clears the publisher, its streams and the session itself, so chat and name signals do
        // nothing afterwards; shouldPublishStudentVideo is kept.
        this.studentPublisher = null;
        this.studentStreams.clear();
        this.studentSession = null;
    }

    public void onTeacherSessionDisconnected(){
        this.log("onTeacherSessionDisconnected");
        this.teacherSessionConneted = false;
        if(this.teacherSubscriber != null){
            listener.detachTeacherView(teacherSubscriber.getView());
        }
        this.teacherSubscriber = null;
        this.teacherStreams.clear();
        this.teacherSession = null;
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Only teacher session streams are subscribed; streams seen on the student session are
        // ignored.
        if(session == this.teacherSession) {
            this.onTeacherStreamReceived(stream);
        }
    }

    private void onTeacherStreamReceived(Stream stream) {
        this.log("onTeacherStreamReceived");

        // Every stream is listed but only the first is subscribed while a subscriber exists: with
        // streams A then B, A is subscribed and B waits in the list.
        this.teacherStreams.add(stream);
        if(this.teacherSubscriber == null) {
            this.subscribeToTeacherStream(stream);
        }
    }

    private void subscribeToTeacherStream(Stream stream){
        log("subscribeToTeacherStream");

        this.teacherSubscriber = new Subscriber(this.context, stream);
        // Only the video listener is set on the subscriber; teacherConnected fires on every
        // subscribe, including a fallback after a drop.
        this.teacherSubscriber.setVideoListener(this);
        this.teacherSession.subscribe(this.teacherSubscriber);
        listener.teacherConnected();
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        if(session == this.teacherSession){
            this.onTeacherStreamDropped(stream);
        }
    }

    private void onTeacherStreamDropped(Stream stream) {
        this.log("onTeacherStreamDropped");

        this.teacherStreams.remove(stream);
        // With A subscribed and B waiting, dropping A detaches its view, reports
        // teacherDisconnected and then subscribes B, which reports teacherConnected; dropping B
        // only removes it from the list.
        if(this.teacherSubscriber.getStream().equals(stream)){
            listener.detachTeacherView(teacherSubscriber.getView());
            this.teacherSubscriber = null;
            listener.teacherDisconnected();
            // Fall back to the next remaining teacher stream, if any
            if(!this.teacherStreams.isEmpty()){
                this.subscribeToTeacherStream(this.teacherStreams.get(0));
            }
        }

    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        this.log("SessionListener.onError: %s", opentokError.getMessage());
        // A session that fails ends the lesson once: destroy drops both sessions, so the other
        // session's error is not reported again.
        if (!destroyed) {
            destroy();
            listener.unrecoverableError(opentokError);
        }
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        this.log("SubscriberListener.onConnected");
    }
    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        this.log("SubscriberListener.onDisconnected");
    }
    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        this.log("SubscriberListener.onError: %s", opentokError.getMessage());
    }
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // Only streams of the current publisher are recorded, and its view is reattached once its
        // stream exists.
        if(publisherKit == this.studentPublisher) {
            this.studentStreams.add(stream);
            listener.reattachStudentView(studentPublisher.getView());
        }
    }
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        if(publisherKit == this.studentPublisher){
            this.studentStreams.remove(stream);
        }
    }
    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        this.log("PublisherListener.onError: %s", opentokError.getMessage());
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        log("PublisherListener.onVideoDataReceived");
        // Each arrival of teacher video data reattaches the subscriber's view.
        listener.reattachTeacherView(subscriberKit.getView());
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
        log("PublisherListener.onVideoDisabled");
        listener.videoDisabled();
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
        log("PublisherListener.onVideoEnabled");
        listener.videoEnabled();
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        log("PublisherListener.onVideoDisableWarning");
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        log("PublisherListener.onVideoDisableWarningLifted");
    }

    //———— Private helpers ————
    private void log(String format, Object... args){
        // Arguments go through String.format, so they must match the format's specifiers; needs
        // services and its system service to be non-null.
        this.services.getSystemService().log(String.format("LiveLessonOpentokSession: "+format, args));
    }


    public void save(Bundle bundle) {

    }

    // Reattaches the video views after a short delay
    public void reloadInterface() {
        // Fields are read when the runnable runs, 500 ms later, not when it is posted, so views
        // created or cleared in between are reflected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (teacherSubscriber != null) {
                    listener.reattachTeacherView(teacherSubscriber.getView());
                }
                if (studentPublisher != null) {
                    listener.reattachStudentView(studentPublisher.getView());
                }
            }
        }, 500);
    }
}
