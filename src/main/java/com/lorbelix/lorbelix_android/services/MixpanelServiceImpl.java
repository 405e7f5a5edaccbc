/*
 * Records analytics in two ways: profile identity, push handling and in-app notifications go
 * through the Mixpanel SDK, while track calls build small JSON events and post them to
 * BackendService. Events whose post fails are kept in an in-memory JSON queue, which is saved to
 * private SharedPreferences after a one-second debounce. The queue is retried on onResume and
 * whenever a ConnectivityEvent reports the device online. The owner calls onCreate, onResume and
 * onDestroy in lifecycle order, since onCreate loads the saved queue and registers for EventBus
 * events. A nested receiver draws push notifications itself.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.GCMReceiver;
import com.mixpanel.android.mpmetrics.InAppNotification;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.lorbelix.lorbelix_android.MainActivity;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.events.ConnectivityEvent;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.ShareInfo;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class MixpanelServiceImpl implements MixpanelService {

    /**
     * Takes over display of GCM pushes: receive intents are rendered here, and every other action
     * is left to GCMReceiver.
     */
    public static class PushNotificationReceiver extends GCMReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                handlePushNotification(context, intent);
            } else {
                super.onReceive(context, intent);
            }
        }

        private void handlePushNotification(Context context, Intent intent) {
            String title = intent.getStringExtra("mp_title");
            String message = intent.getStringExtra("mp_message");
            String cta = intent.getStringExtra("mp_cta");
            // A push without message text shows nothing, while a missing title falls back to the
            // app name.
            if (message == null || message.isEmpty()) {
                return;
            }
            if (title == null || title.isEmpty()) {
                title = context.getString(R.string.app_name);
            }
            // BigTextStyle lets long messages expand instead of being cut to one line, and
            // auto-cancel removes the notification once tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(message)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.lorbelix_primary))
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_PROMO)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setShowWhen(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setWhen(System.currentTimeMillis());
            // NOTIFICATION_ID serves as both PendingIntent request code and notification id, so a
            // new push replaces the visible one and FLAG_UPDATE_CURRENT refreshes the stored
            // intent instead of keeping the old target.
            builder.setContentIntent(PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    getIntent(context, cta),
                    PendingIntent.FLAG_UPDATE_CURRENT
            ));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, builder.build());
        }

        /**
         * A non-empty cta becomes an ACTION_VIEW intent for that URI, e.g. an http link opens in
         * whatever app handles it; otherwise the tap reopens MainActivity.
         */
        private Intent getIntent(Context context, String cta) {
            if (cta == null || cta.isEmpty()) {
                return getDefaultIntent(context);
            }
            Uri uri = Uri.parse(cta);
            if (uri == null) {
                return getDefaultIntent(context);
            }
            return new Intent(Intent.ACTION_VIEW, uri);
        }

        private Intent getDefaultIntent(Context context) {
            Intent intent = new Intent(context, MainActivity.class);
            // SINGLE_TOP reuses a MainActivity already on top instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }
    }

    private static final int NOTIFICATION_ID = 641069229;
    /**
     * Debounce delay in milliseconds before the offline queue is written to preferences.
     */
    private static final int SAVE_DEFER_TIME = 1000;
    private static final String PREF = "mixpanelPref";
    private static final String PREF_OFFLINE_EVENTS = "offlineEvents";

    /**
     * Main-looper handler, so the queue save runs on the UI thread whatever thread triggered it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final BackendService backend;
    private final MixpanelAPI mixpanel;
    private final SharedPreferences pref;

    /**
     * Id last passed to identify; null until the first configure call.
     */
    private String mixpanelUserId = null;
    /**
     * Events awaiting a successful post; it holds at most one copy of equal events, since adds
     * check contains first.
     */
    private JsonArray offlineEvents = new JsonArray();

    public MixpanelServiceImpl(Context context, BackendService backend) {
        this.context = context;
        this.backend = backend;
        this.mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.config_mixpanel_app_token));
        this.pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Runs before any event is tracked, because it replaces the in-memory queue with the saved one
     * and would drop anything queued earlier from memory.
     */
    public void onCreate() {
        String pref = this.pref.getString(PREF_OFFLINE_EVENTS, null);
        if (pref != null) {
            this.offlineEvents = Utils.fromJson(pref, JsonArray.class);
        }
        // Registration is what routes ConnectivityEvent into onEvent; without it the queue is
        // retried only on resume.
        EventBus.getDefault().register(this);
    }

    public void onResume() {
        tryToSendOfflineEvents();
    }

    public void onDestroy() {
        // Pushes data the Mixpanel SDK is still holding before the EventBus subscription ends.
        mixpanel.flush();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void configure(Profile profile) {
        // Identity work runs only when the profile id changes, so repeated calls for one user do
        // not bump android_start again; e.g. configure(A), configure(A), configure(B) increments
        // it twice.
        if (mixpanelUserId == null || !mixpanelUserId.equals(profile.getId())) {
            mixpanelUserId = profile.getId();
            mixpanel.identify(mixpanelUserId);
            MixpanelAPI.People people = mixpanel.getPeople();
            people.identify(mixpanelUserId);
            people.set("last_seen", new Date());
            people.increment("android_start", 1);
            people.initPushHandling(context.getString(R.string.config_mixpanel_push_notification_sender_id));

            // Onboarding answers are attached only while that singleton still exists; otherwise
            // these three properties are left untouched.
            if (OnboardingSingleton.isInstanceAlive()) {
                OnboardingSingleton onboarding = OnboardingSingleton.getInstance();
                people.set("user_class_lang", onboarding.getLanguageAsString());
                people.set("user_experience", onboarding.getExperienceAsString());
                people.set("user_goal", onboarding.getGoalAsString());
            }
        }
    }

    @Override
    public InAppNotification getInAppNotification() {
        return mixpanel.getPeople().getNotificationIfAvailable();
    }

    @Override
    public void showInAppNotification(Activity activity, InAppNotification notification) {
        // Displays the notification in the given activity and then records it as seen with
        // Mixpanel.
        mixpanel.getPeople().showGivenNotification(notification, activity);
        mixpanel.getPeople().trackNotificationSeen(notification);
    }

    @Override
    public void trackLiveClassEnded(long lessonId, int duration) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "live-end");
        event.addProperty("lid", lessonId);
        event.addProperty("duration", duration);
        postEvent(event);
    }

    @Override
    public void trackRecordingEnded(long lessonId, int duration) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "record-end");
        event.addProperty("lid", lessonId);
        event.addProperty("duration", duration);
        // Unlike live-end, this event carries an ISO timestamp taken when it is tracked.
        event.addProperty("timestamp", Utils.isoTimestamp(new Date()));
        postEvent(event);
    }

    @Override
    public void trackCameraOn(long lessonId) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "cameraon");
        event.addProperty("lid", lessonId);
        postEvent(event);
    }

    @Override
    public void trackShare(ShareInfo shareInfo) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "share");
        // Share details are nested under data, while the content id uses the same lid field as
        // lesson events.
        event.addProperty("lid", shareInfo.getContentId());

        JsonObject data = new JsonObject();
        data.addProperty("content_type", shareInfo.getContentType());
        data.addProperty("content", shareInfo.getContent());
        data.addProperty("channel", shareInfo.getChannel());
        event.add("data", data);

        postEvent(event);
    }

    @Override
    public void trackOnboardingExperienceSkip() {
        sendSimpleEvent("viewonboarding-yogaexp-skip");
    }

    @Override
    public void trackOnboardingExperience() {
        sendSimpleEvent("viewonboarding-yogaexp");
    }

    @Override
    public void trackOnboardingLanguageSkip() {
        sendSimpleEvent("viewonboarding-lang-skip");
    }

    @Override
    public void trackOnboardingLanguage() {
        sendSimpleEvent("viewonboarding-lang");
    }

    @Override
    public void trackOnboardingGoalSkip() {
        sendSimpleEvent("viewonboarding-goal-skip");
    }

    @Override
    public void trackOnboardingGoal() {
        sendSimpleEvent("viewonboarding-goal");
    }

    @Override
    public void trackOnboardingSummary() {
        sendSimpleEvent("viewonboarding-summary");
    }

    @Override
    public void trackOnboardingSignUpButtonClicked() {
        sendSimpleEvent("viewonboarding-summary-signupbutton");
    }

    @Override
    public void trackViewPremiumClass(long lessonId) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "viewpremiumclass");
        event.addProperty("lid", lessonId);
        postEvent(event);
    }

    @Override
    public void trackPurchaseSettings() {
        sendSimpleEvent("viewpurchasecta-settings");
    }

    @Override
    public void trackSubscriptionOpened() {
        sendSimpleEvent("viewpricing");
    }

    @Override
    public void trackNavigationSubscriptionOpened() {
        sendSimpleEvent("viewpurchasecta-navigation");
    }

    @Override
    public void trackSubscriptionSelected(int months) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "viewpurchase1");
        postEvent(event);
    }

    /**
     * Maps a month count to a plan label: 1, 3, 6 and 12 use day counts, e.g. 3 gives 90daysplan,
     * and any other value, e.g. 24, gives 24monthplan.
     */
    private String getSubscriptionPlan(int months) {
        switch(months) {
            case 1:
                return "30daysplan";
            case 3:
                return "90daysplan";
            case 6:
                return "180daysplan";
            case 12:
                return "365daysplan";
            default:
                return months + "monthplan";
        }
    }

    @Override
    public void trackUnlockButtonVisible() {
        sendSimpleEvent("viewpurchasecta-card");
    }

    @Override
    public void trackViewSampleClass(long lessonId) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "viewsampleclass");
        event.addProperty("lid", lessonId);
        postEvent(event);
    }

    @Override
    public void trackFirstScreenSignUpButtonClicked() {
        sendSimpleEvent("viewhomescreen-signupbutton");
    }

    @Override
    public void trackSampleClassSignUpButtonClicked() {
        sendSimpleEvent("viewsampleclass-signupbutton");
    }

    @Override
    public void trackSampleClassPopupSignUpClicked() {
        sendSimpleEvent("viewsampleclass-signupbutton-popup");
    }

    @Override
    public void trackViewSignUpScreen() {
        sendSimpleEvent("viewsignup");
    }

    /**
     * Builds a payload holding only a name field, for events that carry no lesson id or extra
     * data.
     */
    private void sendSimpleEvent(String name) {
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        postEvent(event);
    }

    private void postEvent(final JsonObject event) {
        postEventImpl(event);
    }

    /**
     * Each post gets its own deferred; the outcome edits the shared queue, and both branches
     * schedule a save only when the queue actually changed.
     */
    private void postEventImpl(final JsonObject event) {
        Promise.Deferred deferred = Promise.defer();
        backend.postEvent(event, Utils.promisifiedRetrofitCallback(deferred));
        deferred.promise
                .then(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object value) throws Throwable {
                        // A queued event that now succeeds is dropped; JsonObject equality
                        // compares content, so a fresh event equal to a queued one also clears it.
                        if (offlineEvents.contains(event)) {
                            offlineEvents.remove(event);
                            deferOfflineEventSave();
                        }
                        return value;
                    }
                })
                .error(new Promise.Callback() {
                    @Override
                    public Object run(Object value) throws Throwable {
                        if (!offlineEvents.contains(event)) {
                            offlineEvents.add(event);
                            deferOfflineEventSave();
                        }
                        // The rejection is passed on after queueing, so the failure stays visible
                        // to anything chained later.
                        return Promise.reject(value);
                    }
                })
        ;
    }

    /**
     * Re-posts every queued event; successes leave the queue through postEventImpl, and failures
     * are not added twice because they are already present.
     */
    private void tryToSendOfflineEvents() {
        for (int i = 0; i < offlineEvents.size(); ++i) {
            postEventImpl(offlineEvents.get(i).getAsJsonObject());
        }
    }

    /**
     * Called by EventBus once onCreate has registered this object; offline notices are ignored.
     */
    public void onEvent(ConnectivityEvent event) {
        if (event.isOnline()) {
            tryToSendOfflineEvents();
        }
    }

    /**
     * Removing the pending saver first makes a burst of changes collapse into one write; e.g.
     * changes at 0, 400 and 900 ms produce a single save at about 1900 ms.
     */
    private void deferOfflineEventSave() {
        handler.removeCallbacks(offlineSaver);
        handler.postDelayed(offlineSaver, SAVE_DEFER_TIME);
    }

    /**
     * Serialises the whole queue at run time, so the write reflects the latest state, and apply
     * writes asynchronously without blocking the main thread.
     */
    private final Runnable offlineSaver = new Runnable() {
        @Override
        public void run() {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_OFFLINE_EVENTS, Utils.toJson(offlineEvents));
            editor.apply();
        }
    };
}
