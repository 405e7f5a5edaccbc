/*
 * Keeps the app's settings and user state in one private SharedPreferences file, with one key per
 * value. Flags, counters and strings are read from the file on every call with a fixed default,
 * and they are written with apply. Four string lists (recent searches, lesson languages, goals and
 * experience) are saved as JSON text and also cached in fields. Each cache is loaded on its first
 * read, and the getters return copies of it. Saving the lesson languages also posts a
 * LessonLanguagesChangedEvent on the default EventBus, and clearing after logout removes three of
 * the list keys along with their caches.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.events.LessonLanguagesChangedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferenceServiceImpl implements PreferenceService {
	/**
	 * Each string is the name the value is saved under on the device. Several differ from their
	 * constant names; for example, the lesson notification flag is saved as
	 * "sessionNotificationsEnabled". Changing a string leaves values saved under the old name
	 * unread by this class.
	 */
	private static final String KEY_RECENT_SEARCH_STRINGS = "recentSearchStrings";
	private static final String KEY_LESSON_LANGUAGES = "lessonLanguages";
	private static final String KEY_USER_GOALS = "userGoals";
	private static final String KEY_USER_EXPERIENCE = "userExperience";
	private static final String KEY_LESSON_LANGUAGE_DIALOG_SHOWN = "lessonLanguageDialogShown";
	private static final String KEY_USE_DEVELOPMENT_BACKEND = "useDevelopmentBackend";
	private static final String KEY_SESSION_COOKIE = "sessionCookie";
	private static final String KEY_LESSON_NOTIFICATIONS_ENABLED = "sessionNotificationsEnabled";
	private static final String KEY_LESSON_CALENDAR_ENABLED = "sessionCalendarEnabled";
	private static final String KEY_LESSON_NOTIFICATION_PERMISSION_DIALOG_SHOWN = "lessonNotificationPermissionDialogShown";
	private static final String KEY_LESSON_CALENDAR_PERMISSION_DIALOG_SHOWN = "lessonCalendarPermissionDialogShown";
	private static final String KEY_LESSON_NOTIFICATION_ADVANCE_MINUTES = "lessonNotificationAdvanceMinutes";
	private static final String KEY_SELECTED_CALENDAR_NAME = "selectedCalenderName";
	private static final String KEY_LESSON_FULL_ATTENDANCE_COUNT = "lessonFullAttendanceCount";
	private static final String KEY_RATING_QUESTION_DIALOG_SHOWN = "ratingQuestionDialogShown";
	private static final String KEY_ONBOARDING_CURRENT_POSITION = "onboardingCurrentPosition";
	private static final String KEY_USER_LEARNED_DRAWER = "userLearnedDrawer";
	private static final String KEY_USER_LOGGED_IN = "userLoggenIn";
	private static final String KEY_FREE_LESSON_COUNTER = "freeLessonCounter";
	private static final String KEY_RECOMMENDATION_TUTORIAL_SHOWN = "recommendationTutorialShown";
	private static final String KEY_WALK_THROUGH_SHOWN = "walkThroughShown";

	/**
	 * Private preferences file named "pref", used by every read and write here. apply updates the
	 * in-memory values at once and saves them to disk in the background.
	 */
	private final SharedPreferences pref;
	/**
	 * Kept for resource lookups: the two backend URLs and the default notification lead time.
	 */
	private final Context context;
	/**
	 * Lazily loaded caches of the JSON-stored lists. Null means not read yet, and only the three
	 * lists cleared at logout are set back to null.
	 */
	private List<String> recentSearches;
	private List<String> lessonLanguages;
	private List<String> userGoals;
	private List<String> userExperience;

	public PreferenceServiceImpl(Context context) {
		this.context = context;
		// The file is opened from the application context rather than from whatever component
		// built this object.
		pref = context.getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	@Override
	public List<String> getRecentSearchStrings() {
		// The first call parses the stored JSON array. Later calls use the field and do not read
		// preferences again, so the key must only be written through this class for changes to
		// show up.
		if (recentSearches == null) {
			recentSearches = Utils.fromJsonArray(pref.getString(KEY_RECENT_SEARCH_STRINGS, null), String.class);
		}

		// Returns a copy, so callers can change their list without changing the cache or the saved
		// history.
		return new ArrayList<>(recentSearches);
	}

	@Override
	public void addRecentSearchString(String search) {
		// Loads the saved history first, so the new entry is added to it.
		getRecentSearchStrings();

		// Move the search to the front and keep at most 20 entries
		recentSearches.remove(search);
		// Example: history [a, b, c] plus b gives [b, a, c]. remove uses equals and takes out only
		// the first match.
		recentSearches.add(0, search);

		// Each call adds one entry after removing any equal one, so dropping the last (oldest)
		// entry once brings a 21-entry list back to 20.
		if (recentSearches.size() > 20) {
			recentSearches.remove(recentSearches.size() - 1);
		}

		final Editor editor = pref.edit();
		// The whole list is rewritten as one JSON string on every addition.
		editor.putString(KEY_RECENT_SEARCH_STRINGS, Utils.toJson(recentSearches));
		editor.apply();
	}

	@Override
	public List<String> getLessonLanguages() {
		if (lessonLanguages == null) {
			lessonLanguages = Utils.fromJsonArray(pref.getString(KEY_LESSON_LANGUAGES, null), String.class);
		}

		return new ArrayList<>(lessonLanguages);
	}

	@Override
	public Set<String> getLessonLanguageSet() {
		// Shares the lessonLanguages cache and its load step with getLessonLanguages. The set
		// loses the order and any duplicates.
		if (lessonLanguages == null) {
			lessonLanguages = Utils.fromJsonArray(pref.getString(KEY_LESSON_LANGUAGES, null), String.class);
		}

		return new HashSet<>(lessonLanguages);
	}

	@Override
	public void setLessonLanguages(List<String> lessonLanguages) {
		// The cache keeps the passed list itself, while the getters hand out copies of it.
		this.lessonLanguages = lessonLanguages;

		final Editor editor = pref.edit();
		editor.putString(KEY_LESSON_LANGUAGES, Utils.toJson(lessonLanguages));
		editor.apply();
        // The cache and the stored value are updated before the event is posted, so a subscriber
        // that reads the languages back gets the new list.
        EventBus.getDefault().post(new LessonLanguagesChangedEvent(lessonLanguages));
	}

	@Override
	public List<String> getUserGoals() {
		if (userGoals == null) {
			userGoals = Utils.fromJsonArray(pref.getString(KEY_USER_GOALS, null), String.class);
		}

		return new ArrayList<>(userGoals);
	}

	@Override
	public void setUserGoals(List<String> userGoals) {
		// Uses the same cache-then-apply steps as setLessonLanguages, but posts no event, as does
		// setUserExperience.
		this.userGoals = userGoals;

		final Editor editor = pref.edit();
		editor.putString(KEY_USER_GOALS, Utils.toJson(userGoals));
		editor.apply();
	}

	@Override
	public List<String> getUserExperience() {
		if (userExperience == null) {
			userExperience = Utils.fromJsonArray(pref.getString(KEY_USER_EXPERIENCE, null), String.class);
		}

		return new ArrayList<>(userExperience);
	}

	@Override
	public void setUserExperience(List<String> userExperience) {
		this.userExperience = userExperience;

		final Editor editor = pref.edit();
		editor.putString(KEY_USER_EXPERIENCE, Utils.toJson(userExperience));
		editor.apply();
	}

	@Override
	public boolean hasLessonLanguageDialogBeenShown() {
		// Every boolean in this class reads as false when its key is absent, so each dialog or
		// tutorial counts as not shown until its setter stores true.
		return pref.getBoolean(KEY_LESSON_LANGUAGE_DIALOG_SHOWN, false);
	}

	@Override
	public void setLessonLanguageDialogShown(boolean shown) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_LESSON_LANGUAGE_DIALOG_SHOWN, shown);
		editor.apply();
	}

	@Override
	public boolean useDevelopmentBackend() {
		return pref.getBoolean(KEY_USE_DEVELOPMENT_BACKEND, false);
	}

	@Override
	public void setUserDevelopmentBackend(boolean useDevelopmentBackend) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_USE_DEVELOPMENT_BACKEND, useDevelopmentBackend);
		editor.apply();
	}

	@Override
	public String getBackendUrl() {
		// With the flag true it returns the development_server_url string resource, otherwise
		// production_server_url. The flag defaults to false, so a fresh install gets the
		// production URL.
		if (useDevelopmentBackend()) {
			return context.getString(R.string.development_server_url);
		} else {
			return context.getString(R.string.production_server_url);
		}
	}

	@Override
	public String getSessionCookie() {
		// Returns null when no cookie is stored. Passing null to setSessionCookie makes putString
		// remove the key, so this reads null again.
		return pref.getString(KEY_SESSION_COOKIE, null);
	}

	@Override
	public void setSessionCookie(String sessionCookie) {
		final Editor editor = pref.edit();
		editor.putString(KEY_SESSION_COOKIE, sessionCookie);
		editor.apply();
	}

	@Override
	public boolean isLessonNotificationsEnabled() {
		return pref.getBoolean(KEY_LESSON_NOTIFICATIONS_ENABLED, false);
	}

	@Override
	public void setLessonNotificationEnabled(boolean isEnabled) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_LESSON_NOTIFICATIONS_ENABLED, isEnabled);
		editor.apply();
	}

	@Override
	public boolean isLessonCalendarEnabled() {
		return pref.getBoolean(KEY_LESSON_CALENDAR_ENABLED, false);
	}

	@Override
	public void setLessonCalendarEnabled(boolean isEnabled) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_LESSON_CALENDAR_ENABLED, isEnabled);
		editor.apply();
	}

	@Override
	public boolean isLessonNotificationPermissionDialogShown() {
		return pref.getBoolean(KEY_LESSON_NOTIFICATION_PERMISSION_DIALOG_SHOWN, false);
	}

	@Override
	public void setLessonNotificationPermissionDialogShown(boolean isDialogShown) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_LESSON_NOTIFICATION_PERMISSION_DIALOG_SHOWN, isDialogShown);
		editor.apply();
	}

	@Override
	public boolean isLessonCalendarPermissionDialogShown() {
		return pref.getBoolean(KEY_LESSON_CALENDAR_PERMISSION_DIALOG_SHOWN, false);
	}

	@Override
	public void setLessonCalendarPermissionDialogShown(boolean isDialogShown) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_LESSON_CALENDAR_PERMISSION_DIALOG_SHOWN, isDialogShown);
		editor.apply();
	}

	@Override
	public int getLessonNotificationAdvanceMinutes() {
		// When nothing is stored, the default comes from the
		// config_lesson_notification_show_before_minutes integer resource, which is read on each
		// call.
		return pref.getInt(KEY_LESSON_NOTIFICATION_ADVANCE_MINUTES, this.context.getResources().getInteger(R.integer.config_lesson_notification_show_before_minutes));
	}

	@Override
	public void setLessonNotificationAdvanceMinutes(int minutesBeforeNotificationOnSessionStart) {
		final Editor editor = pref.edit();
		editor.putInt(KEY_LESSON_NOTIFICATION_ADVANCE_MINUTES, minutesBeforeNotificationOnSessionStart);
		editor.apply();
	}

	@Override
	public String getSelectedCalendarName() {
		// Null until a calendar name has been stored.
		return pref.getString(KEY_SELECTED_CALENDAR_NAME, null);
	}

	@Override
	public void setSelectedCalendarName(String calendarName) {
		final Editor editor = pref.edit();
		editor.putString(KEY_SELECTED_CALENDAR_NAME, calendarName);
		editor.apply();
	}

	@Override
	public int getLessonFullAttendanceCount() {
		return pref.getInt(KEY_LESSON_FULL_ATTENDANCE_COUNT, 0);
	}

	@Override
	public void incrementLessonFullAttendanceCount() {
		final Editor editor = pref.edit();
		// Reads, then writes: an absent count reads as 0, so the first call stores 1, and a stored
		// 3 becomes 4.
		final int currentCount = getLessonFullAttendanceCount();
		editor.putInt(KEY_LESSON_FULL_ATTENDANCE_COUNT, currentCount + 1);
		editor.apply();
	}

	@Override
	public boolean isRatingQuestionDialogShown() {
		return pref.getBoolean(KEY_RATING_QUESTION_DIALOG_SHOWN, false);
	}

	@Override
	public void setRatingQuestionDialogShown(boolean shown) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_RATING_QUESTION_DIALOG_SHOWN, shown);
		editor.apply();
	}

	@Override
	public int getOnboardingCurrentPosition() {
		// Starts at 0 when nothing has been stored.
		return pref.getInt(KEY_ONBOARDING_CURRENT_POSITION, 0);
	}

	@Override
	public void setOnboardingCurrentPosition(int position) {
		final Editor editor = pref.edit();
		editor.putInt(KEY_ONBOARDING_CURRENT_POSITION, position);
		editor.apply();
	}

	@Override
	public boolean isUserLearnedDrawer() {
		return pref.getBoolean(KEY_USER_LEARNED_DRAWER, false);
	}

	@Override
	public void setUserLearnedDrawer(boolean learned) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_USER_LEARNED_DRAWER, learned);
		editor.apply();
	}

	@Override
	public boolean isUserLoggedIn() {
		return pref.getBoolean(KEY_USER_LOGGED_IN, false);
	}

	@Override
	public void setUserLoggedIn(boolean isLoggedIn) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_USER_LOGGED_IN, isLoggedIn);
		editor.apply();
	}

	@Override
	public int getFreeLessonCounter() {
		return pref.getInt(KEY_FREE_LESSON_COUNTER, 0);
	}

	@Override
	public void setFreeLessonCounter(int counter) {
		final Editor editor = pref.edit();
		editor.putInt(KEY_FREE_LESSON_COUNTER, counter);
		editor.apply();
	}

	@Override
	public void incrementFreeLessonCounter() {
		final Editor editor = pref.edit();
		// Uses the same read-then-store step as the attendance count. setFreeLessonCounter can
		// overwrite or reset the value directly.
		final int currentCount = getFreeLessonCounter();
		editor.putInt(KEY_FREE_LESSON_COUNTER, currentCount + 1);
		editor.apply();
	}

	@Override
	public void clearPreferencesAfterLogout() {
		final Editor editor = pref.edit();
		// Removes the stored keys and their in-memory caches, so the next reads find no values.
		editor.remove(KEY_LESSON_LANGUAGES);
		editor.remove(KEY_USER_GOALS);
		editor.remove(KEY_USER_EXPERIENCE);
		editor.apply();
		// With the fields set to null, the next list getters reload from the now-absent keys.
		// Recent searches, the session cookie and all flags and counters are left as they are.
		lessonLanguages = null;
		userGoals = null;
		userExperience = null;
	}

	@Override
	public boolean isRecommendationTutorialShown() {
		return pref.getBoolean(KEY_RECOMMENDATION_TUTORIAL_SHOWN, false);
	}

	@Override
	public void setRecommendationTutorialShown(boolean isShown) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_RECOMMENDATION_TUTORIAL_SHOWN, isShown);
		editor.apply();
	}

	@Override
	public void setWalkThroughShown(boolean isShown) {
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_WALK_THROUGH_SHOWN, isShown);
		editor.apply();
	}

	@Override
	public boolean isWalkThroughShown() {
		return pref.getBoolean(KEY_WALK_THROUGH_SHOWN, false);
	}
}
