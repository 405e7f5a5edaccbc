/*
 * Checks the recordings page for a logged-in free member. The main list must show five lessons in
 * the backend's order, with the free mark visible on exactly three of them. A separate
 * free-lessons list above it must show two items. The h1200dp qualifier gives a screen tall enough
 * for all five rows to be laid out as children.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recordings page as a free member sees it. */
@Config(qualifiers = "h1200dp")
public class RecordingsFragmentTest extends RunningApp {
    @Test
    public void theRecordingsAreListedWithTheFreeOnesMarked() throws Exception {
        startLoggedIn();
        // Taps "Later" on the prompt shown at first start, so the navigation page can be opened.
        clickText("Later");
        openPage("Recordings");
        awaitResumed(RecordingsFragment.class);
        final View page = fragment(RecordingsFragment.class).getView();
        final RecyclerView list = page.findViewById(R.id.lessons_recycler_view);
        await(() -> list.getChildCount() == 5);

        assertEquals(Arrays.asList("Gentle Hatha for Beginners", "Fünf Minuten Ruhe", "Power Vinyasa", "Taukojumppa", "Tietoinen syöminen"), lessonNames(list));
        List<String> marked = new ArrayList<>();
        // Child views are scanned, not adapter items, which relies on the tall screen laying out
        // every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.list_item_lesson_free_mark).getVisibility() == View.VISIBLE) {
                marked.addAll(texts(list.getChildAt(i), R.id.list_item_lesson_name));
            }
        }
        assertEquals(Arrays.asList("Gentle Hatha for Beginners", "Fünf Minuten Ruhe", "Taukojumppa"), marked);
        // Above them, the free recordings a free member may watch.
        final RecyclerView freeLessons = page.findViewById(R.id.lessons_free_lessons_list);
        await(() -> freeLessons.getVisibility() == View.VISIBLE && freeLessons.getAdapter().getItemCount() == 2);
    }
}
