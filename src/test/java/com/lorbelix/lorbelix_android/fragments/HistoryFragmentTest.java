/*
 * Opens the history page, which first shows one missed booked class. Through the app's Mixpanel
 * service it reports a live class ending and then a recording ending. It then pulls to refresh
 * until both new entries appear. The check covers names and states in newest-first order, and that
 * tapping the top row opens its lesson page.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class HistoryFragmentTest extends RunningApp {
    @Test
    public void watchedAttendedAndMissedLessonsNewestFirstAfterAPull() throws Exception {
        startLoggedIn();
        clickText("Later");
        openPage("History");
        awaitResumed(HistoryFragment.class);
        final View page = fragment(HistoryFragment.class).getView();
        final RecyclerView list = page.findViewById(R.id.history_recycler_view);
        // The booked class that ended yesterday unattended.
        await(() -> list.getChildCount() == 1);
        assertEquals(Collections.singletonList("Sunday Hatha"), texts(list, R.id.list_item_history_lesson_name));

        // A live class and then a recording end, as the app reports them.
        activity.getMixpanelService().trackLiveClassEnded(101, 3600);
        // More than a second between the two end events keeps their times apart, so the
        // newest-first order checked below has a clear top entry.
        Thread.sleep(1100);
        activity.getMixpanelService().trackRecordingEnded(202, 600);

        final SwipeRefreshLayout pull = page.findViewById(R.id.history_swipe_layout);
        // A pull is started only when none is running and is repeated on each poll until three
        // rows show, so a refresh that ended before the new entries arrived is retried rather than
        // letting the wait time out.
        await(() -> {
            if (!pull.isRefreshing()) {
                pullToRefresh(pull);
            }
            return list.getChildCount() == 3;
        });
        assertEquals(Arrays.asList("Fünf Minuten Ruhe", "Morning Hatha Flow", "Sunday Hatha"), texts(list, R.id.list_item_history_lesson_name));
        assertEquals(Arrays.asList("Watched", "Attended", "Missed"), texts(list, R.id.list_item_history_state));

        // The top row is the watched recording; tapping it must bring the lesson page to the top.
        list.getChildAt(0).performClick();
        await(() -> activity.isTopFragment(LessonDescriptionFragment.class));
    }
}
