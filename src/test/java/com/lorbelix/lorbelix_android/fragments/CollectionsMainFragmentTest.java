/*
 * Opens the Collections page in the running app and checks that both collections are listed.
 * Tapping the first one opens its own page, with its title in the toolbar and its three lessons.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;

import java.util.Arrays;

public class CollectionsMainFragmentTest extends RunningApp {
    @Test
    public void aCollectionOpensOnItsOwnPageWithItsLessons() throws Exception {
        startLoggedIn();
        // Dismisses the lesson language question, so every language stays allowed.
        clickText("Later");
        openPage("Collections");
        awaitResumed(CollectionsMainFragment.class);
        final RecyclerView collections = view(R.id.collections_recycler_view);
        // Waits for both cards to be laid out, so the titles read next are complete.
        await(() -> collections.getChildCount() == 2);
        // With every lesson language allowed, every collection the app lists.
        assertEquals(Arrays.asList("Start your day", "Zur Ruhe kommen"), texts(collections, R.id.collection_card_title));

        // The first card is the collection named on the next page's toolbar.
        collections.getChildAt(0).performClick();
        awaitResumed(CollectionFragment.class);
        assertEquals("Start your day", ((Toolbar) view(R.id.collection_toolbar)).getTitle().toString());
        final RecyclerView lessons = view(R.id.collection_recycler_view);
        // Waits for the lessons to load before comparing names and order.
        await(() -> lessonNames(lessons).size() == 3);
        assertEquals(Arrays.asList("Gentle Hatha for Beginners", "Morning Hatha Flow", "Power Vinyasa"), lessonNames(lessons));
    }
}
