package com.lorbelix.lorbelix_android.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.History;

/** What the tests of the live lesson and recording screens share. */
abstract class PlaybackApp extends RunningApp {
    /** The row of the lesson in the list. */
    protected View row(Class<? extends LessonsFragment> list, String name) {
        // Only attached rows are searched. Rows without a name view, such as separators, are
        // skipped. Null when not shown.
        RecyclerView rows = fragment(list).getView().findViewById(R.id.lessons_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.list_item_lesson_name);
            if (text != null && name.contentEquals(text.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** The member's history as the backend now has it. */
    protected History history() throws Exception {
        // A one-element array, so the callback can set it.
        final History[] history = new History[1];
        // Cleared so the answer comes from the backend, not the cache.
        activity.getHistoryService().clearCache();
        activity.getHistoryService().getHistory().then((History h) -> history[0] = h);
        await(() -> history[0] != null);
        return history[0];
    }

    protected static boolean shows(Dialog dialog, String text) {
        // False for no dialog or a dismissed one.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }
}
