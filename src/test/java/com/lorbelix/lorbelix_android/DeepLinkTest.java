package com.lorbelix.lorbelix_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.lorbelix.lorbelix_android.fragments.CollectionFragment;
import com.lorbelix.lorbelix_android.fragments.FavoritesFragment;
import com.lorbelix.lorbelix_android.fragments.InstructorFragment;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.fragments.LiveLessonsMainPageFragment;
import com.lorbelix.lorbelix_android.fragments.MainFragment;
import com.lorbelix.lorbelix_android.fragments.MyBookingsFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingsMainPageFragment;
import com.lorbelix.lorbelix_android.fragments.SubscriptionFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J34: lorbelix://app/... links, handled by MainActivity for a logged-in member. */
public class DeepLinkTest extends RunningApp {

    @Test
    public void aLinkOpensItsPageWhenTheAppStartsWithIt() throws Exception {
        startLoggedIn();
        stopActivity();
        // A cold start that carries the link, made after the login above stored a session.
        start(link(R.string.recordings_deep_link, ""));
        awaitPage(RecordingsMainPageFragment.class);

        stopActivity();
        start(link(R.string.lesson_deep_link, "203"));
        // Waiting for the lesson's name as well checks that the id 203 in the link chose the
        // lesson.
        await(() -> activity.isTopFragment(LessonDescriptionFragment.class) && shows("Power Vinyasa"));
    }

    @Test
    public void eachLinkOnANewIntentOpensItsPage() throws Exception {
        startLoggedIn();
        controller.newIntent(link(R.string.favourites_deep_link, ""));
        awaitPage(FavoritesFragment.class);
        controller.newIntent(link(R.string.booking_deep_link, ""));
        awaitPage(MyBookingsFragment.class);
        controller.newIntent(link(R.string.recordings_deep_link, ""));
        awaitPage(RecordingsMainPageFragment.class);
        controller.newIntent(link(R.string.live_deep_link, ""));
        awaitPage(LiveLessonsMainPageFragment.class);

        controller.newIntent(link(R.string.lesson_deep_link, "201"));
        await(() -> activity.isTopFragment(LessonDescriptionFragment.class) && shows("Gentle Hatha for Beginners"));
        // Pops the pushed screen, so each id link is tried from the main screen.
        backToMain();
        controller.newIntent(link(R.string.instructor_deep_link, "3"));
        await(() -> activity.isTopFragment(InstructorFragment.class) && shows("Strength coach and vinyasa teacher."));
        backToMain();
        controller.newIntent(link(R.string.collection_deep_link, "1"));
        await(() -> activity.isTopFragment(CollectionFragment.class) && shows("Start your day"));
        backToMain();
        controller.newIntent(link(R.string.pricing_deep_link, ""));
        await(() -> activity.isTopFragment(SubscriptionFragment.class));
    }

    @Test
    public void aLinkWithAMissingOrNonNumericIdIsIgnored() throws Exception {
        startLoggedIn();
        int screens = activity.getFragmentStackSize();
        controller.newIntent(link(R.string.lesson_deep_link, ""));
        controller.newIntent(link(R.string.lesson_deep_link, "abc"));
        controller.newIntent(link(R.string.instructor_deep_link, "x1"));
        controller.newIntent(link(R.string.collection_deep_link, ""));
        // The bad links open nothing that could be waited for, so the test waits two seconds of
        // wall time for any late navigation before it checks.
        final long later = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > later);
        // An unchanged stack size, main still on top and no error message together show that the
        // links were dropped quietly.
        assertEquals(screens, activity.getFragmentStackSize());
        assertTrue(activity.isTopFragment(MainFragment.class));
        assertFalse(activity.isErrorMessageShown());
    }

    private static Intent link(int key, String id) {
        // The link is the scheme, then the resource's text, then the id appended as it is, so an
        // empty id ends the link where the resource's text ends.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("lorbelix://" + RuntimeEnvironment.getApplication().getString(key) + id));
    }

    private void awaitPage(final Class<? extends Fragment> page) throws Exception {
        // Page links stay inside the main screen, so it must remain on top while the page
        // fragment, found at any depth, is resumed.
        await(() -> activity.isTopFragment(MainFragment.class) && fragment(page) != null && fragment(page).isResumed());
    }

    private void backToMain() throws Exception {
        activity.popFragment();
        await(() -> activity.isTopFragment(MainFragment.class) && fragment(MainFragment.class).isResumed());
    }
}
