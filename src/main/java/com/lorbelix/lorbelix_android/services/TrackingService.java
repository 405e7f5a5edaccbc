/*
 * Declares the analytics hooks that screens call, grouped by area: live-class and recording
 * playback, account creation and login, the onboarding steps with a skip variant for each, the
 * places a sign-up button can be tapped, sharing, the subscription flow, sample and premium class
 * views, recommendations and the class lists. Methods return nothing, so a caller never waits on
 * or learns the outcome of an event.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.Receipt;
import com.lorbelix.lorbelix_android.models.ShareInfo;

/**
 * Analytics events raised by screens. Implementations decide which events reach a backend; several
 * are accepted and dropped. duration on the ended events is how long the session was open, in
 * seconds.
 */
public interface TrackingService {
    void trackLiveClassStarted(long classId);

    void trackLiveClassEnded(long classId, int duration);

    void trackCameraOn(long classId);

    void trackLiveClass10(long classId);

    void trackRecordingStarted(long classId);

    void trackRecordingEnded(long classId, int duration);

    void trackRecording10(long classId);

    void trackSignup(Profile profile);

    void trackFBLoginOrSignup(Profile profile);

    void trackLogin(Profile profile);

    void trackOnboardingLanguage();

    void trackOnboardingLanguageSkip();

    void trackOnboardingGoal();

    void trackOnboardingGoalSkip();

    void trackOnboardingExperience();

    void trackOnboardingExperienceSkip();

    void trackOnboardingSummary();

    void trackOnboardingSignUpButtonClicked();

    void trackFirstScreenSignUpButtonClicked();

    void trackSampleClassSignUpButtonClicked();

    void trackSampleClassPopupSignUpClicked();

    void trackViewSignUpScreen();

    void trackShare(ShareInfo shareInfo);

    void trackViewPremiumClass(long classId);

    void trackPurchaseSettings();

    void trackNavigationSubscriptionOpened();

    void trackSubscriptionOpened();

    /**
     * period is an int passed by the caller; TrackingServiceImpl forwards it to mixpanel
     * unchanged.
     */
    void trackSubscriptionSelected(int period);

    /**
     * TrackingServiceImpl gives this an empty body, so the receipt goes no further there.
     */
    void trackSubscriptionPurchased(Receipt receipt);

    void trackViewSampleClass(long liveClassId);

    void trackRecommendation();

    void trackUnlockButtonVisible();

    void trackRecommendationExplore();

    void trackListLiveClasses();

    void trackListRecordings();

}
