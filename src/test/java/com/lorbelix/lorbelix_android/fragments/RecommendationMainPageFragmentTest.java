/*
 * Opens the recommendation page for a logged-in member and drives its two card stacks with
 * synthetic touches. The first test checks that the saved language, goal and level reach the
 * request, and what each stack holds. It also checks that the tutorial pages through once and
 * stays hidden, that a tap flips a card, that thrown cards loop, and the collection list. The
 * second flips cards and uses their actions: booking a free live lesson, the date picker, details,
 * playing a recording and unlocking a premium one. Every touch and navigation ends in settle().
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.adapters.StackAdapter;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J26: the recommendation page as a logged-in member opens it from the drawer. */
public class RecommendationMainPageFragmentTest extends RunningApp {

    @Test
    public void theTutorialShowsOnceAndTheStacksHoldTheRecommendationsThatFlipAndLoop() throws Exception {
        startLoggedIn();
        activity.getPreferenceService().setLessonLanguages(Arrays.asList("en"));
        activity.getPreferenceService().setUserGoals(Arrays.asList("strength"));
        activity.getPreferenceService().setUserExperience(Arrays.asList("beginner"));
        openRecommendations();

        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The request is found in the log by its exact JSON body, so key order and spacing
            // must match.
            sent |= item.msg.contains("{\"lang\":[\"en\"],\"goal\":[\"strength\"],\"level\":[\"beginner\"]}");
        }
        assertTrue("the saved choices go to /api/recommendations", sent);
        // Order follows the stack adapter as names() reads it, not the screen.
        assertEquals(Arrays.asList("Gentle Hatha for Beginners", "Power Vinyasa"), names(R.id.recommendation_recording_stack));
        assertEquals(Arrays.asList("Morning Hatha Flow", "Core Strength"), names(R.id.recommendation_live_stack));

        // The tutorial: forward, forward, done; then it stays away
        ViewPager pager = view(R.id.recommendation_tutorial_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The button is looked up afresh each time because tutorialButton reads the pager's
        // current page.
        tutorialButton(pager, R.id.recommendation_tutorial_forward).performClick();
        tutorialButton(pager, R.id.recommendation_tutorial_forward).performClick();
        tutorialButton(pager, R.id.recommendation_tutorial_done).performClick();
        assertEquals(View.GONE, pager.getVisibility());

        // A tap flips the top card; thrown cards come round again
        CardStack stack = view(R.id.recommendation_recording_stack);
        View top = stack.getTopView();
        // A touch with no movement is a tap; the same view must now show its back.
        touch(stack, 0);
        assertEquals(View.VISIBLE, top.findViewById(R.id.recommendation_card_back).getVisibility());
        assertEquals(View.INVISIBLE, top.findViewById(R.id.recommendation_card_front).getVisibility());
        // A 400-pixel drag throws the top card; with two recordings, two throws bring the first
        // back.
        touch(stack, 400);
        assertEquals("Power Vinyasa", topName(stack));
        touch(stack, 400);
        assertEquals("Gentle Hatha for Beginners", topName(stack));

        // The my-lorbelix collection in the first lesson language, which opens on a tap
        RecyclerView collections = view(R.id.recommendation_collection_list);
        assertEquals(1, collections.getAdapter().getItemCount());
        clickText("Start your day");
        await(() -> activity.isTopFragment(CollectionFragment.class));
        activity.popFragment();
        awaitResumed(RecommendationMainPageFragment.class);
        assertEquals(View.GONE, ((View) view(R.id.recommendation_tutorial_pager)).getVisibility());

        click(R.id.recommendation_collection_explore_button);
        awaitResumed(CollectionsMainFragment.class);
    }

    @Test
    public void aCardsActionsScheduleShowPlayBookAndUnlockItsLesson() throws Exception {
        startLoggedIn();
        activity.getPreferenceService().setLessonLanguages(Arrays.asList("en", "de"));
        openRecommendations();

        // The live stack: 101 Morning Hatha Flow, 102, 103, 105 Besser schlafen (later, free: booked)
        CardStack live = view(R.id.recommendation_live_stack);
        // Three throws bring the fourth card, index 3, to the top.
        touch(live, 400);
        touch(live, 400);
        touch(live, 400);
        Lesson later = ((StackAdapter) live.getAdapter()).getItem(3);
        assertEquals(105, later.getId());
        // The action on the back of a free, later lesson books it, which marks it favourite.
        action(flip(live)).performClick();
        await(later::isFavorite);
        clickText(activity.getString(R.string.common_no_thanks));
        final TextView booking = live.getTopView().findViewById(R.id.recommendation_card_back_action_text);
        // The action text turns to the theme's remove text once the booking is known.
        await(() -> activity.getString(later.getTheme().getFavoriteRemoveTextResId()).contentEquals(booking.getText()));

        // The recording stack's top card, 201, a sample recording
        View card = flip(view(R.id.recommendation_recording_stack));
        card.findViewById(R.id.recommendation_card_back_schedule).performClick();
        idle();
        // The date picker is looked up in the platform fragment manager under the tag datepicker.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("datepicker"));

        card.findViewById(R.id.recommendation_card_back_button_details).performClick();
        await(() -> activity.isTopFragment(LessonDescriptionFragment.class));
        // Details open for the card's own lesson, 201.
        assertEquals(201, fragment(LessonDescriptionFragment.class).lesson.getId());
        back();

        // The card is flipped again after returning, then its action opens the recording.
        action(flip(view(R.id.recommendation_recording_stack))).performClick();
        await(() -> activity.isTopFragment(RecordingFragment.class));
        back();

        // 203 is premium: its action unlocks it on the pricing page
        CardStack recordings = view(R.id.recommendation_recording_stack);
        touch(recordings, 400);
        touch(recordings, 400);
        card = flip(recordings);
        assertEquals(activity.getString(R.string.recommendation_unlock_button),
                ((TextView) card.findViewById(R.id.recommendation_card_back_action_text)).getText().toString());
        action(card).performClick();
        await(() -> activity.isTopFragment(SubscriptionFragment.class));
    }

    private void openRecommendations() throws Exception {
        // Switches pages through MainFragment directly, then waits until both stacks hold cards.
        fragment(MainFragment.class).changeNavigationPage(R.id.nav_recommendation);
        await(() -> fragment(RecommendationMainPageFragment.class) != null
                && ((CardStack) view(R.id.recommendation_recording_stack)).getAdapter().getCount() > 0
                && ((CardStack) view(R.id.recommendation_live_stack)).getAdapter().getCount() > 0);
        settle();
    }

    private void back() throws Exception {
        activity.popFragment();
        // Only the recording stack is awaited, as the steps after each return use only that stack.
        await(() -> fragment(RecommendationMainPageFragment.class) != null
                && fragment(RecommendationMainPageFragment.class).isResumed()
                && ((CardStack) view(R.id.recommendation_recording_stack)).getAdapter().getCount() > 0);
        settle();
    }

    private List<String> names(int stackId) {
        StackAdapter adapter = (StackAdapter) ((CardStack) view(stackId)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    private static String topName(CardStack stack) {
        return ((TextView) stack.getTopView().findViewById(R.id.recommendation_card_front_lesson_name)).getText().toString();
    }

    private View tutorialButton(ViewPager pager, int id) {
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(id);
    }

    /** Taps the stack's top card and waits for it to turn; returns the card. */
    private View flip(CardStack stack) {
        // Returns the view that was on top before the tap, which is the card just flipped.
        View top = stack.getTopView();
        touch(stack, 0);
        return top;
    }

    private static View action(View card) {
        // Finds the button on the card's back side; it is used only after flip.
        return card.findViewById(R.id.recommendation_card_back_button_action);
    }

    /** A finger on the middle of the stack that moves dx to the right: 0 is a tap. */
    private void touch(View stack, float dx) {
        // Example: a stack 600 wide gives x 300. With dx 400 it sends down at 300, a move at 700
        // after 50 ms and up at 700 after 100 ms. With dx 0 the move is left out, so the stack
        // sees a tap.
        long now = SystemClock.uptimeMillis();
        float x = stack.getWidth() / 2f;
        float y = stack.getHeight() / 2f;
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0) {
            stack.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }

    /** Lets layout, animations and the profile answers of new cards run. */
    private void settle() {
        // Advances the main looper's clock one second and runs whatever becomes due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
