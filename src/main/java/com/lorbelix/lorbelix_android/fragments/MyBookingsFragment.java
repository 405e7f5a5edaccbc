/*
 * Reuses the FavoritesFragment list, feeding it the user's bookings as its lessons and the
 * scheduled lessons as its extra lessons. The list is drawn with the live-class theme under a
 * schedule icon and the my-bookings title.
 */
package com.lorbelix.lorbelix_android.fragments;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.LessonTheme;

public class MyBookingsFragment extends FavoritesFragment {
    @Override
    protected Promise getLessons() {
        return getServices().getLessonService().getMyBookings();
    }

    @Override
    protected Promise getExtraLessons() {
        return getServices().getLessonService().getScheduledLessons();
    }

    @Override
    protected LessonTheme getTheme() { return LessonTheme.LIVE_CLASS_THEME; }

    @Override
    protected int getIconResId() {
        return R.drawable.chedule_icon;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.profile_my_bookings;
    }
}
