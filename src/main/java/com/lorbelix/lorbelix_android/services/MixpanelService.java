/*
 * Contract for analytics. configure ties tracking to a signed-in profile, and the in-app
 * notification pair fetches and then displays a pending notification. The track methods record
 * screen views, button taps, purchase steps, onboarding steps and lesson activity.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.Activity;

import com.mixpanel.android.mpmetrics.InAppNotification;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.ShareInfo;

public interface MixpanelService {
    void configure(Profile profile);
    /**
     * Can return null when no notification is pending, so callers check the result before passing
     * it to showInAppNotification.
     */
    InAppNotification getInAppNotification();
    void showInAppNotification(Activity activity, InAppNotification notification);

    void trackViewSignUpScreen();
    void trackSampleClassPopupSignUpClicked();
    void trackSampleClassSignUpButtonClicked();
    void trackFirstScreenSignUpButtonClicked();
    void trackViewSampleClass(long lessonId);

    void trackUnlockButtonVisible();
    void trackSubscriptionSelected(int months);
    void trackNavigationSubscriptionOpened();
    void trackSubscriptionOpened();
    void trackPurchaseSettings();
    void trackViewPremiumClass(long lessonId);

    void trackOnboardingSignUpButtonClicked();
    void trackOnboardingSummary();
    void trackOnboardingGoal();
    void trackOnboardingGoalSkip();
    void trackOnboardingLanguage();
    void trackOnboardingLanguageSkip();
    void trackOnboardingExperience();
    void trackOnboardingExperienceSkip();

    void trackShare(ShareInfo shareInfo);
    void trackCameraOn(long lessonId);
    /**
     * Duration is forwarded unchanged; its unit is whatever the caller passes.
     */
    void trackLiveClassEnded(long lessonId, int duration);
    void trackRecordingEnded(long lessonId, int duration);
}
