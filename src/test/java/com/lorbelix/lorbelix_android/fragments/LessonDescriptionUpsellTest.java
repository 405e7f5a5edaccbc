/*
 * Opens a premium recording as a free member and presses the favourite action. The membership
 * dialog must appear, and its positive button must bring the subscription page to the top. A tall
 * screen qualifier keeps the whole recordings list on screen, so the lesson row can be found by
 * its text.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J29: a free member's gated action on a premium lesson asks about membership. A tall screen shows the whole list. */
@Config(qualifiers = "h1600dp")
public class LessonDescriptionUpsellTest extends RunningApp {

    @Test
    public void aGatedActionOnAPremiumRecordingAsksAndYesOpensThePricingPage() throws Exception {
        startLoggedIn();
        // The navigation page is switched through the main fragment's method instead of tapping a
        // menu item.
        fragment(MainFragment.class).changeNavigationPage(R.id.nav_recordings);
        await(() -> shows("Power Vinyasa"));
        clickText("Power Vinyasa");
        await(() -> activity.isTopFragment(LessonDescriptionFragment.class)
                && ((View) view(R.id.lesson_description_membership_proposal_container)).getVisibility() == View.VISIBLE);

        // On a premium lesson the favourite action shows the membership dialog instead of changing
        // favourites.
        click(R.id.lesson_description_action_favourite);
        assertTrue(shows(activity.getString(R.string.free_membership_dialog_favourite_message)));
        clickText(activity.getString(R.string.free_membership_dialog_positive_title));
        await(() -> activity.isTopFragment(SubscriptionFragment.class));
    }
}
