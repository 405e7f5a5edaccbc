/*
 * Books the free lesson by swipe and declines the follow-up prompt. It then goes to the My
 * bookings and Favourites pages, presses a card's tool button on each, and expects the card gone
 * and its id (105, then 202) absent from the lesson service's list. card() accepts a
 * FavoritesFragment and is handed MyBookingsFragment as well, so both pages are searched through
 * favorites_recycler_view.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.views.LessonCardView;

import org.junit.Test;

/** J16: the member's bookings and favourite recordings as compact cards; a card's remove drops it. */
public class MyBookingsFragmentTest extends LessonJobsApp {

    @Test
    public void bookingsAndFavouritesShowAsCardsAndRemovingOneDropsItsCardAndTheServersEntry() throws Exception {
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        swipe("Besser schlafen");
        clickText("No, thanks");

        MyBookingsFragment bookings = page(R.id.nav_my_bookings, MyBookingsFragment.class);
        await(() -> card(bookings, "Besser schlafen") != null);
        LessonCardView card = card(bookings, "Besser schlafen");
        // A booked lesson's tool button reads "Cancel booking".
        assertEquals("Cancel booking", ((android.widget.TextView) card.findViewById(R.id.lesson_card_tools_button)).getText().toString());
        card.findViewById(R.id.lesson_card_tools_button).performClick();
        await(() -> card(bookings, "Besser schlafen") == null);
        assertFalse(ids(activity.getLessonService().getMyBookings()).contains(105L));

        FavoritesFragment favourites = page(R.id.nav_favourites, FavoritesFragment.class);
        await(() -> card(favourites, "Fünf Minuten Ruhe") != null);
        card(favourites, "Fünf Minuten Ruhe").findViewById(R.id.lesson_card_tools_button).performClick();
        await(() -> card(favourites, "Fünf Minuten Ruhe") == null);
        assertFalse(ids(activity.getLessonService().getFavoriteRecordings()).contains(202L));
    }

    private static LessonCardView card(FavoritesFragment page, String name) {
        RecyclerView list = page.getView().findViewById(R.id.favorites_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each list child is a ViewGroup whose first child is the card; any other layout
            // throws ClassCastException.
            LessonCardView card = (LessonCardView) ((android.view.ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (name.equals(card.getLesson().getName())) {
                return card;
            }
        }
        // Null serves the awaits both ways: before a card appears and after it is removed.
        return null;
    }
}
