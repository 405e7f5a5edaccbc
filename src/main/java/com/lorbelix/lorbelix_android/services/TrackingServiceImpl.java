/*
 * Sends each TrackingService event straight to the MixpanelService wrapper, sends it after a delay
 * on a Handler, or drops it. Immediate events call mixpanel on the caller's thread. The onboarding
 * goal, experience and summary events and the subscription-opened event are posted with 200, 200,
 * 400 and 300 ms delays, so they can reach mixpanel after events raised later without a delay.
 * These events have empty bodies: the live-class and recording start and 10 events, signup and
 * login, purchase, recommendation and both list events.
 */
package com.lorbelix.lorbelix_android.services;

import android.os.Handler;

import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.Receipt;
import com.lorbelix.lorbelix_android.models.ShareInfo;

public class TrackingServiceImpl implements TrackingService {

    /**
     * The only place events are sent; every non-empty method ends in one call on it, directly or
     * from a posted Runnable.
     */
    private final MixpanelService mixpanel;
    private final RecommendationService recommendationService;

    /**
     * Neither argument is checked. A null mixpanel fails with a NullPointerException only when a
     * forwarding method runs, and for delayed events that happens inside the posted Runnable.
     */
    public TrackingServiceImpl(MixpanelService mixpanel, RecommendationService recommendationService) {
        this.mixpanel = mixpanel;
        this.recommendationService = recommendationService;
    }

    /**
     * Empty body: this and the other empty methods below accept the event and send nothing, so
     * calling them has no effect.
     */
    @Override
    public void trackLiveClassStarted(long classId) {
    }

    @Override
    public void trackLiveClassEnded(long classId, int duration) {
        mixpanel.trackLiveClassEnded(classId, duration);
    }

    @Override
    public void trackRecordingEnded(long classId, int duration) {
        mixpanel.trackRecordingEnded(classId, duration);
    }

    @Override
    public void trackCameraOn(long classId) {
        mixpanel.trackCameraOn(classId);
    }

    @Override
    public void trackLiveClass10(long classId) {
    }

    @Override
    public void trackRecordingStarted(long classId) {
    }

    @Override
    public void trackRecording10(long classId) {
    }

    @Override
    public void trackSignup(Profile profile) {
    }

    @Override
    public void trackFBLoginOrSignup(Profile profile) {
    }

    @Override
    public void trackLogin(Profile profile) {
    }

    @Override
    public void trackOnboardingLanguage() {
        mixpanel.trackOnboardingLanguage();
    }

    @Override
    public void trackOnboardingLanguageSkip() {
        mixpanel.trackOnboardingLanguageSkip();

    }

    @Override
    public void trackOnboardingGoal() {
        // new Handler() with no argument binds to the Looper of the calling thread, so this must
        // be called from a thread that has one, such as the main thread, or the constructor
        // throws. Example: goal called at t=0 and goal skip at t=50 ms reach mixpanel as skip at
        // 50 ms, then goal at 200 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mixpanel.trackOnboardingGoal();
            }
        }, 200);
    }


    @Override
    public void trackOnboardingGoalSkip() {
        mixpanel.trackOnboardingGoalSkip();
    }

    @Override
    public void trackOnboardingExperience() {
        // Same 200 ms delay as the goal event. A fresh Handler is made per call and not kept, so
        // the post cannot be cancelled from here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mixpanel.trackOnboardingExperience();
            }
        }, 200);
    }

    @Override
    public void trackOnboardingExperienceSkip() {
        mixpanel.trackOnboardingExperienceSkip();
    }

    @Override
    public void trackOnboardingSummary() {
        // Posted 400 ms out, twice the goal and experience delays. If experience and summary are
        // called together, mixpanel sees experience at 200 ms and summary at 400 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mixpanel.trackOnboardingSummary();
            }
        }, 400);
    }

    @Override
    public void trackOnboardingSignUpButtonClicked() {
        mixpanel.trackOnboardingSignUpButtonClicked();

    }

    @Override
    public void trackFirstScreenSignUpButtonClicked() {
        mixpanel.trackFirstScreenSignUpButtonClicked();
    }

    @Override
    public void trackSampleClassSignUpButtonClicked() {
        mixpanel.trackSampleClassSignUpButtonClicked();

    }

    @Override
    public void trackSampleClassPopupSignUpClicked() {
        mixpanel.trackSampleClassPopupSignUpClicked();

    }

    @Override
    public void trackViewSignUpScreen() {
        mixpanel.trackViewSignUpScreen();
    }

    @Override
    public void trackShare(ShareInfo shareInfo) {
        mixpanel.trackShare(shareInfo);

    }

    @Override
    public void trackViewPremiumClass(long classId) {
        mixpanel.trackViewPremiumClass(classId);

    }

    @Override
    public void trackPurchaseSettings() {
        mixpanel.trackPurchaseSettings();

    }

    @Override
    public void trackNavigationSubscriptionOpened() {
        mixpanel.trackNavigationSubscriptionOpened();
    }

    @Override
    public void trackSubscriptionOpened() {
        // Delayed by 300 ms, while trackSubscriptionSelected forwards at once. A selection made
        // within 300 ms of opening therefore reaches mixpanel before the opened event.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mixpanel.trackSubscriptionOpened();
            }
        }, 300);
    }

    @Override
    public void trackSubscriptionSelected(int period) {
        mixpanel.trackSubscriptionSelected(period);

    }

    @Override
    public void trackSubscriptionPurchased(Receipt receipt) {
    }

    @Override
    public void trackViewSampleClass(long liveClassId) {
        mixpanel.trackViewSampleClass(liveClassId);
    }

    @Override
    public void trackRecommendation() {
    }

    @Override
    public void trackUnlockButtonVisible() {
        mixpanel.trackUnlockButtonVisible();
    }

    @Override
    public void trackRecommendationExplore() {
    }


    @Override
    public void trackListLiveClasses() {
    }

    @Override
    public void trackListRecordings() {
    }


}
