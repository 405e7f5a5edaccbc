/*
 * Opens the recordings filter and checks its type list: "All" plus each lesson type from the
 * server. It checks that a type and "All" deselect each other, that the class count follows each
 * choice, and that the free-only option narrows the list. Applying the filter must leave the three
 * free recordings. A second test opens and closes the filter before the profile request answers
 * and checks that no message appears afterwards. The helpers find the type list inside the
 * filter's view, read item names from its adapter, and tap a visible item by its text.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The filter screen over the recordings, with the server's lesson types and the free-only choice. */
public class LessonFilterFragmentTest extends RunningApp {
    @Test
    public void lessonTypesAndFreeOnlyFilterTheRecordings() throws Exception {
        startLoggedIn();
        clickText("Later");
        openPage("Recordings");
        awaitResumed(RecordingsFragment.class);
        View page = fragment(RecordingsFragment.class).getView();
        final RecyclerView list = page.findViewById(R.id.lessons_recycler_view);
        // Five recordings show before any filter is applied.
        await(() -> lessonNames(list).size() == 5);

        page.findViewById(R.id.lessons_filter_button).performClick();
        awaitResumed(LessonFilterFragment.class);
        final View filter = fragment(LessonFilterFragment.class).getView();
        final TextView count = filter.findViewById(R.id.lesson_filter_lesson_count);
        final RecyclerView types = recycler(filter.findViewById(R.id.lesson_filter_lesson_type));
        // Six items means "All" plus five types; the count reflects all five recordings.
        await(() -> types.getChildCount() == 6 && "Classes: 5".equals(count.getText().toString()));
        assertEquals(Arrays.asList("All", "Yoga - Hatha", "Yoga - Vinyasa", "Mind - Meditation", "Talks - Wellbeing", "Workout - Core"), names(types, false));

        // A type and "All" exclude each other.
        tap(types, "Yoga - Hatha");
        assertEquals(Collections.singletonList("Yoga - Hatha"), names(types, true));
        await(() -> "Classes: 1".equals(count.getText().toString()));
        tap(types, "All");
        assertEquals(Collections.singletonList("All"), names(types, true));
        await(() -> "Classes: 5".equals(count.getText().toString()));

        View freeOnly = filter.findViewById(R.id.lesson_filter_show_free_classes);
        assertEquals(View.VISIBLE, freeOnly.getVisibility());
        // The free-only option cuts the count from five to three.
        freeOnly.performClick();
        await(() -> "Classes: 3".equals(count.getText().toString()));

        filter.findViewById(R.id.lesson_filter_toolbar_apply_button).performClick();
        await(() -> lessonNames(list).size() == 3);
        // After applying, the list holds just the three free recordings, in list order.
        assertEquals(Arrays.asList("Gentle Hatha for Beginners", "Fünf Minuten Ruhe", "Taukojumppa"), lessonNames(list));
    }

    @Test
    public void closingTheFilterBeforeTheProfileArrivesShowsNoError() throws Exception {
        startLoggedIn();
        clickText("Later");
        openPage("Recordings");
        awaitResumed(RecordingsFragment.class);
        // Clearing the profile cache makes opening the filter start a fresh profile request.
        activity.getProfileService().clearCache();

        // Opened and closed again before the profile request is answered.
        fragment(RecordingsFragment.class).getView().findViewById(R.id.lessons_filter_button).performClick();
        // Running pending transactions at once makes the open, and after it the close, take effect
        // immediately, so both happen before the profile answer arrives.
        activity.getSupportFragmentManager().executePendingTransactions();
        fragment(LessonFilterFragment.class).getView().findViewById(R.id.lesson_filter_toolbar_apply_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(fragment(LessonFilterFragment.class));
        Promise profile = activity.getProfileService().getProfile();
        // After the profile promise settles and queued work runs, the closed filter's late
        // callback must not put up any message.
        await(() -> !profile.isPending());
        idle();
        assertNull(message());
    }

    /**
     * A depth-first search of the view tree for the first RecyclerView: it returns the view itself
     * if it is one, otherwise the first match among its children in order, or null. The instanceof
     * test in the loop condition makes a non-group view end the loop at once.
     */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The names of the list's items, or of its selected ones. */
    private static List<String> names(RecyclerView list, boolean selectedOnly) {
        // Items are read from the adapter rather than from row views, so items scrolled off screen
        // are counted too; names are trimmed before comparison.
        List<String> names = new ArrayList<>();
        for (MultiSelectList.Item item : ((MultiSelectList.Adapter) list.getAdapter()).getItems()) {
            if (!selectedOnly || item.isSelected()) {
                names.add(item.getName().trim());
            }
        }
        return names;
    }

    /**
     * Only rows on screen are searched; the first row whose trimmed text matches is clicked and
     * queued work is run. No match throws AssertionError, so an item scrolled out of view fails
     * the test.
     */
    private void tap(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) ((MultiSelectList.ItemViewHolder) list.getChildViewHolder(list.getChildAt(i))).text).getText().toString().trim())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }
}
