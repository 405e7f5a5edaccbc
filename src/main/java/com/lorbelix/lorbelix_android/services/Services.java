/*
 * Gives access to the app's services, with one getter per service, so code can reach preferences,
 * profile, recommendation and the other services through one object.
 */
package com.lorbelix.lorbelix_android.services;

public interface Services {
	PreferenceService getPreferenceService();
	FilterService getFilterService();
	HistoryService getHistoryService();
	MessageService getMessageService();
	TrackingService getTrackingService();
	ErrorService getErrorService();
	ConnectivityService getConnectivityService();
	NotificationService getNotificationService();
	CalendarService getCalendarService();
	LoginService getLoginService();
	ProfileService getProfileService();
	RecommendationService getRecommendationService();
	PermissionService getPermissionService();
	InstructorService getInstructorService();
	LessonService getLessonService();
	FragmentService getFragmentService();
	MixpanelService getMixpanelService();
	CustomTabsService getCustomTabsService();
	SystemService getSystemService();
	FacebookService getFacebookService();
    /**
     * Returns SubscriptionServiceV2, the type ProfileServiceImpl takes through
     * setSubscriptionService.
     */
    SubscriptionServiceV2 getSubscriptionService();
    ChromeCastService getChromeCastService();
}
