/*
 * Exercises the main screen's drawer and dialogs. The first test opens every drawer entry in turn
 * and waits for its page fragment to resume, then goes back from History to live lessons. The
 * second logs in a member whose profile brings both a service message and an ended subscription,
 * and follows Subscribe. The third restarts the activity and collects event-bus subscriber
 * exceptions around one drawer click, expecting none. shown() and find() search the view trees of
 * showing dialogs for a TextView with exact text.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.events.NavigationDrawerItemClick;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainFragmentTest extends RunningApp {
    @Test
    public void theDrawerOpensEachPageAndBackGoesToLiveLessons() throws Exception {
        startLoggedIn();
        clickText("Later");
        final NavigationView drawer = view(R.id.nav_view);
        // A free member's drawer offers the subscription page.
        await(() -> drawer.getMenu().findItem(R.id.nav_subscription) != null);

        // Each label must equal the drawer text, and the second column must be a MainPageFragment
        // subclass for the cast below.
        Object[][] pages = {
                {"Recordings", RecordingsMainPageFragment.class},
                {"For you", RecommendationMainPageFragment.class},
                {"Collections", CollectionsMainFragment.class},
                {"Search", SearchMainPageFragment.class},
                {"My bookings", MyBookingsFragment.class},
                {"Favourites", FavoritesFragment.class},
                {"History", HistoryFragment.class},
                {"Subscription", SubscriptionFragment.class},
                {"Settings", SettingsFragment.class},
                {"Live lessons", LiveLessonsMainPageFragment.class}};
        for (Object[] page : pages) {
            openPage((String) page[0]);
            final Class<? extends MainPageFragment> cls = (Class<? extends MainPageFragment>) page[1];
            // Each page must be resumed, not only added, before the next entry is opened.
            await(() -> fragment(cls) != null && fragment(cls).isResumed());
        }

        openPage("History");
        awaitResumed(HistoryFragment.class);
        // Back from History must land on live lessons with its drawer item checked and a matching
        // toolbar title.
        activity.onBackPressed();
        awaitResumed(LiveLessonsMainPageFragment.class);
        assertTrue(drawer.getMenu().findItem(R.id.nav_live_classes).isChecked());
        assertEquals("Live lessons", ((TextView) view(R.id.main_toolbar_title)).getText().toString());
    }

    @Test
    public void aProfileWithAServiceMessageAndAnEndedSubscriptionShowsBothDialogs() throws Exception {
        start();
        logIn("former@lorbelix.test", "former1234");
        await(() -> shown("Classes pause on 24 December.") != null && shown("Subscription ended") != null);

        shown("Subscribe").performClick();
        // Lets the click's queued work run before the await starts polling.
        idle();
        await(() -> activity.isTopFragment(SubscriptionFragment.class));
    }

    @Test
    public void aMainScreenEndedWithItsActivityTakesNoLaterDrawerClicks() throws Exception {
        startLoggedIn();
        clickText("Later");
        // Stopping and starting again leaves a main screen from the first activity behind; the
        // drawer click below must be handled without any subscriber throwing.
        stopActivity();
        start();
        awaitResumed(LiveLessonsMainPageFragment.class);

        Failures failures = new Failures();
        // Registered only around the click, so only the exceptions from that click are collected.
        EventBus.getDefault().register(failures);
        activity.changeNavigationPage(new NavigationDrawerItemClick(R.id.nav_history));
        awaitResumed(HistoryFragment.class);
        EventBus.getDefault().unregister(failures);
        assertEquals(Collections.emptyList(), failures.thrown);
    }

    /** What subscribers threw, as the event bus reports it. */
    public static class Failures {
        final List<Throwable> thrown = new ArrayList<>();

        /**
         * The event bus delivers SubscriberExceptionEvent to public methods named onEvent.
         */
        public void onEvent(SubscriberExceptionEvent event) {
            thrown.add(event.throwable);
        }
    }

    /** The view of a shown dialog that shows the text. */
    private static TextView shown(String text) {
        // Only dialogs still showing are searched; the first match wins, and null means none yet,
        // which the awaits treat as not done.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Searches depth first: the view itself, then each child in index order; the text must match
     * exactly.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
