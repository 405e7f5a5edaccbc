/*
 * Declares the app's persistent settings store as getter and setter pairs for flags, counters,
 * strings and string lists, plus a few calls that do more than store a value.
 * PreferenceServiceImpl in this package implements it on top of SharedPreferences.
 */
package com.lorbelix.lorbelix_android.services;

import java.util.List;
import java.util.Set;

public interface PreferenceService {
	List<String> getRecentSearchStrings();
	/**
	 * In the implementation this moves the search to the front of the history and keeps at most 20
	 * entries.
	 */
	void addRecentSearchString(String search);
	List<String> getLessonLanguages();
	Set<String> getLessonLanguageSet();
	void setLessonLanguages(List<String> lessonLanguages);
	List<String> getUserGoals();
	void setUserGoals(List<String> userGoals);
	List<String> getUserExperience();
	void setUserExperience(List<String> userExperience);
	boolean hasLessonLanguageDialogBeenShown();
	void setLessonLanguageDialogShown(boolean shown);
	boolean useDevelopmentBackend();
	void setUserDevelopmentBackend(boolean useDevelopmentBackend);
	/**
	 * The URL is not stored. It is chosen from the development-backend flag.
	 */
	String getBackendUrl();
	String getSessionCookie();
	void setSessionCookie(String sessionCookie);
	boolean isLessonNotificationsEnabled();
	void setLessonNotificationEnabled(boolean isEnabled);
	boolean isLessonCalendarEnabled();
	void setLessonCalendarEnabled(boolean isEnabled);
	boolean isLessonNotificationPermissionDialogShown();
	void setLessonNotificationPermissionDialogShown(boolean isDialogShown);
	boolean isLessonCalendarPermissionDialogShown();
	void setLessonCalendarPermissionDialogShown(boolean isDialogShown);
	int getLessonNotificationAdvanceMinutes();
	void setLessonNotificationAdvanceMinutes(int minutesBeforeNotificationOnSessionStart);
	String getSelectedCalendarName();
	void setSelectedCalendarName(String calendarName);
	int getLessonFullAttendanceCount();
	/**
	 * Reads the current count and stores that count plus one.
	 */
	void incrementLessonFullAttendanceCount();
	boolean isRatingQuestionDialogShown();
	void setRatingQuestionDialogShown(boolean shown);
	int getOnboardingCurrentPosition();
	void setOnboardingCurrentPosition(int position);
	boolean isUserLearnedDrawer();
	void setUserLearnedDrawer(boolean learned);
	boolean isUserLoggedIn();
	void setUserLoggedIn(boolean isLoggedIn);
	int getFreeLessonCounter();
	void setFreeLessonCounter(int counter);
	void incrementFreeLessonCounter();
	/**
	 * In the implementation this clears only the lesson languages, goals and experience lists.
	 */
	void clearPreferencesAfterLogout();
	boolean isRecommendationTutorialShown();
	void setRecommendationTutorialShown(boolean isShown);
	boolean isWalkThroughShown();
	void setWalkThroughShown(boolean isShown);
}
