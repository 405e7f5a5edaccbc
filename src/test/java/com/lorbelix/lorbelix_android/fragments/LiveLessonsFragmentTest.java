/*
 * Drives the live lessons page for a logged-in free member. After the "Later" prompt it waits for
 * the five lessons and checks each row's join button, free mark and time status. It then books by
 * swiping a free lesson and then a paid one, and joins the live one. Rows are found among the
 * RecyclerView's attached children by their name text, and lessons through the LessonAdapter
 * inside the list's wrapper adapter. Both lookups read the list field, which is set only once the
 * fragment's view exists.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.views.LessonListItemView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The live lessons page as a free member sees it. */
@Config(qualifiers = "h1200dp")
public class LiveLessonsFragmentTest extends RunningApp {
    /**
     * Null until the test finds the recycler view; row(), lesson() and status() all read it.
     */
    private RecyclerView list;

    @Test
    public void upcomingClassesCountDownJoinAndBookBySwipe() throws Exception {
        startLoggedIn();
        clickText("Later");
        // The view is awaited too, because the next line calls findViewById on it.
        await(() -> fragment(LiveLessonsFragment.class) != null && fragment(LiveLessonsFragment.class).getView() != null);
        list = fragment(LiveLessonsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        // Besides the count, the last lesson's row must be attached, since row() and status() see
        // only laid-out children.
        await(() -> lessonNames(list).size() == 5 && row("Besser schlafen") != null);
        assertEquals(Arrays.asList("Morning Hatha Flow", "Atmen und Ankommen", "Core Strength", "Iltavinyasa", "Besser schlafen"), lessonNames(list));

        // Joinable now or within ten minutes; the next one within the hour counts down; free
        // classes are marked for a free member.
        for (String name : lessonNames(list)) {
            boolean joinable = name.equals("Morning Hatha Flow") || name.equals("Atmen und Ankommen");
            assertEquals(name, joinable, row(name).findViewById(R.id.list_item_join_button).getVisibility() == View.VISIBLE);
            boolean free = !name.equals("Core Strength") && !name.equals("Iltavinyasa");
            assertEquals(name, free, row(name).findViewById(R.id.list_item_lesson_free_mark).getVisibility() == View.VISIBLE);
        }
        assertEquals("Live now", status("Morning Hatha Flow"));
        // Only the form is fixed; the minute count depends on the current time.
        assertTrue(status("Core Strength"), status("Core Strength").matches("Starts in \\d+ minutes"));
        // A lesson that is neither live nor within the hour shows empty status text.
        assertEquals("", status("Iltavinyasa"));

        // The await passes only once the swipe marks this same Lesson object as a favourite.
        final Lesson free = lesson("Besser schlafen");
        swipe(row("Besser schlafen"));
        await(free::isFavorite);

        swipe(row("Core Strength"));
        // Swiping the paid lesson opens this dialog instead of booking it, and the lesson stays
        // unbooked.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content).contains("Booking lessons needs a subscription."));
        assertFalse(lesson("Core Strength").isFavorite());

        row("Morning Hatha Flow").findViewById(R.id.list_item_join_button).performClick();
        await(() -> activity.isTopFragment(LiveLessonFragment.class));
    }

    /**
     * Returns null when no attached row carries the name, so callers that chain findViewById fail
     * with a NullPointerException.
     */
    private LessonListItemView row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof LessonListItemView && name.equals(((TextView) child.findViewById(R.id.list_item_lesson_name)).getText().toString())) {
                return (LessonListItemView) child;
            }
        }
        return null;
    }

    private Lesson lesson(String name) {
        // The list's adapter is a BaseWrapperAdapter; the LessonAdapter is the one it wraps.
        LessonAdapter adapter = (LessonAdapter) ((BaseWrapperAdapter<?>) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Separator entries are skipped before their item is read; the first lesson with the
            // name wins, else null.
            if (!adapter.getItem(i).isSeparator() && adapter.getItem(i).getItem().getName().equals(name)) {
                return adapter.getItem(i).getItem();
            }
        }
        return null;
    }

    private String status(String name) {
        return ((TextView) row(name).findViewById(R.id.list_item_lesson_time_status)).getText().toString();
    }
}
