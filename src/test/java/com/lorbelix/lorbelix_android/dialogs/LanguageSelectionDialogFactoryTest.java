/*
 * Drives the lesson language dialog through the real app. Ticking a language toggles it, and every
 * language starts ticked. Unticking English and Finnish leaves only German saved, and the
 * German-only choice then filters live lessons, recordings, collections and both recommendation
 * stacks. Ticking Finnish twice returns to all ticked, and that is saved as an empty list.
 */
package com.lorbelix.lorbelix_android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.fragments.CollectionsMainFragment;
import com.lorbelix.lorbelix_android.fragments.LiveLessonsFragment;
import com.lorbelix.lorbelix_android.fragments.RecommendationMainPageFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingsFragment;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The lesson language question on the first main screen, and the language choice it leads to. */
public class LanguageSelectionDialogFactoryTest extends RunningApp {
    @Test
    public void chosenLanguagesAreSavedAndTheListsKeepToThem() throws Exception {
        startLoggedIn();
        // Both the fragment and its view must exist before the recycler can be looked up.
        await(() -> fragment(LiveLessonsFragment.class) != null && fragment(LiveLessonsFragment.class).getView() != null);
        final RecyclerView live = fragment(LiveLessonsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        // Five live lessons are listed before any filtering, which gives a baseline to compare
        // with the filtered list.
        await(() -> lessonNames(live).size() == 5);

        clickText("Pick languages");
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        // English and Finnish start ticked, so these taps untick them.
        tick("English");
        tick("Finnish");
        clickText("Select");

        // Only German is left ticked, so "de" is the whole saved list.
        assertEquals(Collections.singletonList("de"), activity.getPreferenceService().getLessonLanguages());
        assertTrue(activity.getPreferenceService().hasLessonLanguageDialogBeenShown());
        // Only the two German lessons of the original five stay in the same recycler once the
        // choice is saved.
        assertEquals(Arrays.asList("Atmen und Ankommen", "Besser schlafen"), lessonNames(live));

        openPage("Recordings");
        await(() -> fragment(RecordingsFragment.class) != null && fragment(RecordingsFragment.class).getView() != null);
        final RecyclerView recordings = fragment(RecordingsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        await(() -> !lessonNames(recordings).isEmpty());
        // The filter applies to recordings too, not just to the page where the dialog was shown.
        assertEquals(Collections.singletonList("Fünf Minuten Ruhe"), lessonNames(recordings));

        openPage("Collections");
        await(() -> fragment(CollectionsMainFragment.class) != null && fragment(CollectionsMainFragment.class).getView() != null);
        final RecyclerView collections = fragment(CollectionsMainFragment.class).getView().findViewById(R.id.collections_recycler_view);
        await(() -> collections.getChildCount() > 0);
        assertEquals(Collections.singletonList("Zur Ruhe kommen"), texts(collections, R.id.collection_card_title));

        openPage("For you");
        // The stacks are found by id through the activity, so the page must be resumed first.
        awaitResumed(RecommendationMainPageFragment.class);
        final CardStack recorded = view(R.id.recommendation_recording_stack);
        final CardStack upcoming = view(R.id.recommendation_live_stack);
        // Both stacks load separately, so the test waits until each has items.
        await(() -> recorded.getAdapter().getCount() > 0 && upcoming.getAdapter().getCount() > 0);
        assertEquals(Collections.singletonList("Fünf Minuten Ruhe"), names(recorded));
        assertEquals(Arrays.asList("Atmen und Ankommen", "Besser schlafen"), names(upcoming));
    }

    /**
     * Reads every adapter item, not just the cards on screen. A cast error here means the stack
     * holds something other than Lesson items.
     */
    private static List<String> names(CardStack stack) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stack.getAdapter().getCount(); i++) {
            names.add(((Lesson) stack.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void tickingEveryLanguageIsSavedAsAll() throws Exception {
        startLoggedIn();
        clickText("Pick languages");
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        tick("Finnish");
        // The second tap re-ticks Finnish, so every language is ticked again.
        tick("Finnish");
        clickText("Select");

        // When every language is ticked, the saved list is empty rather than a full list of codes.
        assertEquals(Collections.emptyList(), activity.getPreferenceService().getLessonLanguages());
    }

    /** Taps a language in the shown list dialog. */
    private void tick(String language) {
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only the rows laid out right now are searched, so a language scrolled out of view is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.title).contains(language)) {
                // The position and id passed are the adapter position: the first visible position
                // plus the child index.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getFirstVisiblePosition() + i);
                // Idles so the dialog's selection state updates before the next tap or the Select
                // button.
                idle();
                return;
            }
        }
        throw new AssertionError("no language " + language);
    }
}
