/*
 * Exercises search. A query shows its matches in two tabs, live lessons and recordings, each held
 * by its own fragment. Then twenty more queries submitted with Enter fill the recent list. The
 * stored history keeps 20 entries, newest first, so the first "vinyasa" query is pushed out, while
 * the recent screen's adapter reports 21 items.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class SearchMainPageFragmentTest extends RunningApp {
    @Test
    public void typingShowsMatchingLessonsInTwoTabsAndEnterKeepsTheLast20Searches() throws Exception {
        startLoggedIn();
        clickText("Later");
        openPage("Search");
        awaitResumed(RecentSearchesFragment.class);

        search("vinyasa");
        await(() -> fragment(LiveLessonsTabFragment.class) != null && fragment(RecordingsTabFragment.class) != null);
        final RecyclerView live = fragment(LiveLessonsTabFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        final RecyclerView recordings = fragment(RecordingsTabFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        await(() -> !lessonNames(live).isEmpty() && !lessonNames(recordings).isEmpty());
        assertEquals(Collections.singletonList("Iltavinyasa"), lessonNames(live));
        assertEquals(Collections.singletonList("Power Vinyasa"), lessonNames(recordings));

        // "class 1" to "class 20" add exactly 20 queries, one more than a 20-entry store can hold
        // alongside "vinyasa".
        for (int i = 1; i <= 20; i++) {
            search("class " + i);
        }
        click(R.id.search_toolbar_clear_button);
        awaitResumed(RecentSearchesFragment.class);
        final RecyclerView recent = fragment(RecentSearchesFragment.class).getView().findViewById(R.id.recent_searches_recycler_view);
        await(() -> recent.getAdapter().getItemCount() == 21 && recent.getChildCount() > 1);
        List<String> shown = texts(recent, R.id.list_item_recent_search_text);
        assertEquals("class 20", shown.get(0));
        assertEquals(20, activity.getPreferenceService().getRecentSearchStrings().size());
        // Newest first: "class 20" sits at index 0 and "class 1" at 19, the oldest entry kept.
        assertEquals("class 1", activity.getPreferenceService().getRecentSearchStrings().get(19));
    }

    /** Types the query in the toolbar's search field and presses Enter. */
    private void search(String query) {
        EditText input = view(R.id.search_toolbar_input);
        input.setText(query);
        // Only the Enter key's ACTION_DOWN is sent, so the field's listener must act on the down
        // event alone.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }
}
