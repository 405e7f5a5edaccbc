package com.lorbelix.lorbelix_android.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.History;

import org.robolectric.RuntimeEnvironment;

/** What the tests of the live lesson and recording screens share. */
abstract class PlaybackApp extends RunningApp {
    /** The row of the lesson in the list. */
    protected View row(Class<? extends LessonsFragment> list, String name) {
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
        final History[] history = new History[1];
        activity.getHistoryService().clearCache();
        activity.getHistoryService().getHistory().then((History h) -> history[0] = h);
        await(() -> history[0] != null);
        return history[0];
    }

    /** The device's mobile network goes down or comes back, as the system announces it. */
    protected void setOnline(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    protected static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    /** Whether a view of the tree shows the text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
