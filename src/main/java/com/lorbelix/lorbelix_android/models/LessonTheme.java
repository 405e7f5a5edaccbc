/*
 * Defines two fixed presentation themes, one for live classes and one for recordings. Each bundles
 * Android resource ids for the main color, favorite icons, add, remove and count texts, favorite
 * text color, button background and join label, plus the MainFragment page it belongs to. Callers
 * pick LIVE_CLASS_THEME or RECORDING_THEME and read its getters. The two color getters resolve
 * their resource through a Context once and then reuse the result. Both instances are filled in
 * static initializers, and no method changes their ids afterwards.
 */
package com.lorbelix.lorbelix_android.models;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.MainFragment;

public class LessonTheme {

    /**
     * These are shared instances: every caller gets the same object, so the color caches below are
     * shared process-wide as well.
     */
    public static final LessonTheme LIVE_CLASS_THEME;
    public static final LessonTheme RECORDING_THEME;

    static {
        // Live classes use the primary color, schedule icons, booking texts and the join label,
        // and link to the live lessons page.
        LIVE_CLASS_THEME = new LessonTheme();
        LIVE_CLASS_THEME.mainColorResId = R.color.lorbelix_primary;
        LIVE_CLASS_THEME.favoriteIconResId = R.drawable.chedule_icon;
        LIVE_CLASS_THEME.favoriteIconLargeResId = R.drawable.schedule_icon_big;
        LIVE_CLASS_THEME.favoriteIconLargeInactiveResId = R.drawable.schedule_icon_big_inactive;
        LIVE_CLASS_THEME.favoriteAddTextResId = R.string.list_item_lesson_add_to_my_bookings;
        LIVE_CLASS_THEME.favoriteRemoveTextResId = R.string.list_item_lesson_remove_from_my_bookings;
        LIVE_CLASS_THEME.favoriteCountTextFormatResId = R.string.my_bookings_count_format;
        LIVE_CLASS_THEME.favoriteTextColorResId = R.color.lorbelix_primary;
        LIVE_CLASS_THEME.buttonBackgroundResId = R.drawable.lorbelix_accent_button;
        LIVE_CLASS_THEME.joinTextResId = R.string.common_join;
        LIVE_CLASS_THEME.mainPage = MainFragment.Page.LiveLessonsPage;
    }

    static {
        // Recordings differ from live classes in main color, favourite icons, favourite texts, the
        // play label and the recordings page; the favourite text color and button background are
        // the same resources.
        RECORDING_THEME = new LessonTheme();
        RECORDING_THEME.mainColorResId = R.color.lorbelix_primary_dark;
        RECORDING_THEME.favoriteIconResId = R.drawable.icon_add_favourite;
        RECORDING_THEME.favoriteIconLargeResId = R.drawable.favourite_icon_big;
        RECORDING_THEME.favoriteIconLargeInactiveResId = R.drawable.favourite_icon_big_inactive;
        RECORDING_THEME.favoriteAddTextResId = R.string.list_item_lesson_add_to_favorites;
        RECORDING_THEME.favoriteRemoveTextResId = R.string.list_item_lesson_remove_from_favourites;
        RECORDING_THEME.favoriteCountTextFormatResId = R.string.favorites_count_format;
        RECORDING_THEME.favoriteTextColorResId = R.color.lorbelix_primary;
        RECORDING_THEME.buttonBackgroundResId = R.drawable.lorbelix_accent_button;
        RECORDING_THEME.joinTextResId = R.string.common_play;
        RECORDING_THEME.mainPage = MainFragment.Page.RecordingsPage;
    }

    private int mainColorResId;
    private int favoriteIconResId;
    private int favoriteIconLargeResId;
    private int favoriteIconLargeInactiveResId;
    private int favoriteAddTextResId;
    private int favoriteRemoveTextResId;
    private int favoriteCountTextFormatResId;
    private int favoriteTextColorResId;
    private int joinTextResId;

    // resolved colors, filled lazily on first access
    private int cachedMainColor;
    private int cachedFavouriteTextColor;

    private int buttonBackgroundResId;
    private MainFragment.Page mainPage;

    public int getMainColorResId() {
        return mainColorResId;
    }

    public int getFavoriteIconResId() {
        return favoriteIconResId;
    }

    public int getFavoriteIconLargeResId() {
        return favoriteIconLargeResId;
    }

    public int getFavoriteIconLargeInactiveResId() {
        return favoriteIconLargeInactiveResId;
    }

    public int getFavoriteAddTextResId() {
        return favoriteAddTextResId;
    }

    public int getFavoriteRemoveTextResId() {
        return favoriteRemoveTextResId;
    }

    public int getFavoriteCountTextFormatResId() {
        return favoriteCountTextFormatResId;
    }

    public int getFavoriteTextColorResId() {
        return favoriteTextColorResId;
    }

    /**
     * Zero marks an unresolved color, so a color that resolves to 0 is looked up again on every
     * call; once a nonzero value is cached, later Context arguments are ignored.
     */
    public int getFavouriteTextColor(Context context) {
        if (cachedFavouriteTextColor == 0) {
            cachedFavouriteTextColor = ContextCompat.getColor(context, getFavoriteTextColorResId());
        }
        return cachedFavouriteTextColor;
    }

    /**
     * Uses the same lazy scheme as getFavouriteTextColor, keyed on the main color resource; the
     * first call with any Context fixes the color for all later callers of this shared theme.
     */
    public int getMainColor(Context context) {
        if (cachedMainColor == 0) {
            cachedMainColor = ContextCompat.getColor(context, getMainColorResId());
        }
        return cachedMainColor;
    }

    public int getButtonBackgroundResId() {
        return buttonBackgroundResId;
    }

    public int getJoinTextResId() {
        return joinTextResId;
    }

    public MainFragment.Page getMainPage() {
        return mainPage;
    }
}
