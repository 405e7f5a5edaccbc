/*
 * Opens the filter over the live lessons list and picks "Level 1". It checks that the filter's
 * count drops to three while the list still holds five. Applying must reduce the list to three
 * named lessons and enable level 1 in the shared filter. Lesson names are read from the list's
 * adapter after unwrapping it.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LessonsFragmentTest extends RunningApp {
    @Test
    public void theFilterScreenCountsWhatAFilterLeavesAndApplyingItFiltersTheLiveLessons() throws Exception {
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        View list = fragment(LiveLessonsFragment.class).getView();
        RecyclerView recyclerView = list.findViewById(R.id.lessons_recycler_view);
        // The RecyclerView's adapter is a BaseWrapperAdapter; unwrapping it gives the
        // LessonAdapter whose items are read directly.
        final LessonAdapter adapter = (LessonAdapter) ((BaseWrapperAdapter<?>) recyclerView.getAdapter()).getWrappedAdapter();
        await(() -> names(adapter).size() == 5);

        list.findViewById(R.id.lessons_filter_button).performClick();
        await(() -> fragment(LessonFilterFragment.class) != null);
        final View filter = fragment(LessonFilterFragment.class).getView();
        final TextView count = filter.findViewById(R.id.lesson_filter_lesson_count);
        await(() -> "Classes: 5".equals(count.getText().toString()));

        clickText("Level 1");
        await(() -> "Classes: 3".equals(count.getText().toString()));
        // Choosing a level updates only the filter's count; the list itself keeps five lessons
        // until the filter is applied.
        assertEquals(5, names(adapter).size());

        filter.findViewById(R.id.lesson_filter_toolbar_apply_button).performClick();
        await(() -> names(adapter).size() == 3);
        assertEquals(Arrays.asList("Morning Hatha Flow", "Atmen und Ankommen", "Besser schlafen"), names(adapter));
        // The chosen level is kept in the filter service's shared filter, not only in the screen.
        assertTrue(activity.getFilterService().getSharedFilter().isLevelFilterEnabled(1));
    }

    /**
     * Separator rows are skipped; lesson names are kept in adapter order.
     */
    private static List<String> names(LessonAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!adapter.getItem(i).isSeparator()) {
                names.add(adapter.getItem(i).getItem().getName());
            }
        }
        return names;
    }
}
