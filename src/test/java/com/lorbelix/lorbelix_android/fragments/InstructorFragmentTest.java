/*
 * Follows a path from a live lesson to its instructor's page and on to a search by her name. A
 * search for "yoga" is made and the activity stopped, so it survives into a second start. The
 * instructor page is then checked for name, description, photo and four classes. Its "show more"
 * button must open search prefilled with her name and listing her two live classes. Submitting
 * that search must put her name ahead of "yoga" in the stored recent searches.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;

import java.util.Arrays;

public class InstructorFragmentTest extends RunningApp {
    @Test
    public void theInstructorPageShowsTheTeacherAndHerClassesAndSearchesForMore() throws Exception {
        startLoggedIn();
        clickText("Later");
        // A search kept in an earlier session.
        openPage("Search");
        awaitResumed(RecentSearchesFragment.class);
        pressEnter("yoga");
        // Stopping the activity ends the first session; the following start builds a new activity,
        // so the recent search is only present if it was persisted.
        stopActivity();

        start();
        awaitResumed(LiveLessonsFragment.class);
        RecyclerView live = fragment(LiveLessonsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        await(() -> texts(live, R.id.list_item_lesson_name).contains("Morning Hatha Flow"));
        // Visible rows are scanned because the lesson's adapter position is not known; each row
        // whose name matches is clicked.
        for (int i = 0; i < live.getChildCount(); i++) {
            if (texts(live.getChildAt(i), R.id.list_item_lesson_name).contains("Morning Hatha Flow")) {
                live.getChildAt(i).performClick();
            }
        }
        awaitResumed(LessonDescriptionFragment.class);
        click(R.id.lesson_description_instructor_image);

        // The "show more" button turning visible is used as the sign that the instructor's data
        // has loaded.
        await(() -> fragment(InstructorFragment.class) != null && view(R.id.instructor_show_more_classes).getVisibility() == View.VISIBLE);
        assertEquals("Anna Virtanen", ((TextView) view(R.id.instructor_name)).getText().toString());
        assertEquals("Hatha and vinyasa teacher from Helsinki.", ((TextView) view(R.id.instructor_description)).getText().toString());
        final View classes = view(R.id.instructor_lesson_list);
        await(() -> texts(classes, R.id.instructor_lesson_list_item_name).size() == 4);
        assertEquals(Arrays.asList("Morning Hatha Flow", "Iltavinyasa", "Gentle Hatha for Beginners", "Tietoinen syöminen"),
                texts(classes, R.id.instructor_lesson_list_item_name));
        final ImageView photo = view(R.id.instructor_image);
        // The photo loads after the text, so its drawable is awaited separately.
        await(() -> photo.getDrawable() != null);

        click(R.id.instructor_show_more_classes);
        await(() -> fragment(SearchMainPageFragment.class) != null && fragment(SearchMainPageFragment.class).isResumed()
                && fragment(LiveLessonsTabFragment.class) != null && fragment(LiveLessonsTabFragment.class).getView() != null);
        // The search field arrives prefilled with the instructor's name, and only her two live
        // classes are listed.
        assertEquals("Anna Virtanen", ((EditText) view(R.id.search_toolbar_input)).getText().toString());
        final RecyclerView found = fragment(LiveLessonsTabFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        await(() -> lessonNames(found).size() == 2);
        assertEquals(Arrays.asList("Morning Hatha Flow", "Iltavinyasa"), lessonNames(found));

        // A null query leaves the prefilled name in place and submits it, which records it as the
        // newest recent search, ahead of "yoga".
        pressEnter(null);
        assertEquals(Arrays.asList("Anna Virtanen", "yoga"), activity.getPreferenceService().getRecentSearchStrings());
    }

    /** Types the query, if any, in the search field and presses Enter. */
    private void pressEnter(String query) {
        EditText input = view(R.id.search_toolbar_input);
        if (query != null) {
            input.setText(query);
        }
        // Only a key-down Enter is dispatched, with no key-up following it.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Idling lets the search started by Enter run before the caller checks results.
        idle();
    }
}
