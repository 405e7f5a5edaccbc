package com.lorbelix.lorbelix_android;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.fragments.LessonsFragment;
import com.lorbelix.lorbelix_android.models.Lesson;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** RunningApp with the steps the lesson jobs share: drawer pages, opening a lesson from its list, the FAB menu, connectivity. */
public abstract class LessonJobsApp extends RunningApp {

    /** Picks the drawer item and waits for its page. */
    protected <T extends Fragment> T page(int menuItemId, Class<T> page) throws Exception {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(menuItemId, 0);
        // getClass() == page means a subclass found by fragment() does not count as the page.
        await(() -> fragment(page) != null && fragment(page).getClass() == page && fragment(page).isResumed());
        return fragment(page);
    }

    /** Taps the lesson's row in the list of the current page and waits for the lesson page. */
    protected LessonDescriptionFragment openLesson(String name) throws Exception {
        // The row is found and scrolled into view first, because clickText only taps shown views.
        row(name);
        clickText(name);
        awaitResumed(LessonDescriptionFragment.class);
        return fragment(LessonDescriptionFragment.class);
    }

    /** Swipes the lesson's row in the list of the current page to the left, as a finger would. */
    protected void swipe(String name) throws Exception {
        swipe(row(name));
    }

    /** The lesson's row in the list of the current page, scrolled into view. */
    private View row(String name) throws Exception {
        RecyclerView list = fragment(LessonsFragment.class).getView().findViewById(R.id.lessons_recycler_view);
        // This assumes the list wraps its LessonAdapter; an unwrapped adapter fails the cast.
        LessonAdapter adapter = (LessonAdapter) ((BaseWrapperAdapter<?>) list.getAdapter()).getWrappedAdapter();
        // The rows may arrive after the page opens, so wait for the name.
        await(() -> position(adapter, name) >= 0);
        // Only laid-out rows have a view holder, so scroll and idle first. The position is looked
        // up again each time.
        list.scrollToPosition(position(adapter, name));
        idle();
        // Throws NullPointerException if the row is still not laid out.
        return list.findViewHolderForAdapterPosition(position(adapter, name)).itemView;
    }

    private static int position(LessonAdapter adapter, String name) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Separators carry no lesson and are skipped, but the position still counts them.
            if (!adapter.getItem(i).isSeparator() && name.equals(adapter.getItem(i).getItem().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The ids of the lessons a list promise of LessonService settles to. */
    protected List<Long> ids(Promise lessons) throws Exception {
        // A rejected promise never fulfils, so it also ends in the time-out.
        await(lessons::isFulfilled);
        List<Long> ids = new ArrayList<>();
        // The settled value must be a list of Lesson.
        for (Object lesson : (List<?>) lessons.getValue()) {
            ids.add(((Lesson) lesson).getId());
        }
        return ids;
    }

    /** Opens the lesson page's floating menu and taps one of its buttons. */
    protected void fab(int id) {
        ((FloatingActionMenu) view(R.id.lesson_description_action_buttons)).open(false);
        // The menu opens without animation, so its buttons can be tapped at once.
        click(id);
    }

    /** Whether the latest dialog is showing and shows the text. */
    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    /** Whether the activity's window shows the text. */
    protected boolean screenShows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** From now on keeps what the app logs, its REST requests included, until the test ends. */
    protected ByteArrayOutputStream log() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on, so each line is in the buffer as soon as it is logged.
        ShadowLog.stream = new PrintStream(log, true);
        return log;
    }

    @After
    public void stopLog() {
        // Clears the stream, so later logging no longer goes into this test's buffer.
        ShadowLog.stream = null;
    }
}
