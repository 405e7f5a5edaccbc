package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;
import com.lorbelix.lorbelix_android.MainActivity;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LessonsFragmentTest {
    private BackendServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(8080);
        // What the merged manifest of a packaged app would give: a Facebook app id, Picasso's
        // context provider, and no custom-tabs browser.
        com.facebook.FacebookSdk.setApplicationId("1");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    @After
    public void stopBackend() {
        // Destroyed so that the activity no longer takes events from the next test's.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theFilterScreenCountsWhatAFilterLeavesAndApplyingItFiltersTheLiveLessons() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        activity.getLoginService().login("demo@lorbelix.test", "demo1234");
        await(() -> find(activity.getSupportFragmentManager().getFragments(), LiveLessonsFragment.class) != null);
        View list = find(activity.getSupportFragmentManager().getFragments(), LiveLessonsFragment.class).getView();
        RecyclerView recyclerView = list.findViewById(R.id.lessons_recycler_view);
        final LessonAdapter adapter = (LessonAdapter) ((BaseWrapperAdapter<?>) recyclerView.getAdapter()).getWrappedAdapter();
        await(() -> names(adapter).size() == 5);

        list.findViewById(R.id.lessons_filter_button).performClick();
        await(() -> find(activity.getSupportFragmentManager().getFragments(), LessonFilterFragment.class) != null);
        final View filter = find(activity.getSupportFragmentManager().getFragments(), LessonFilterFragment.class).getView();
        final TextView count = filter.findViewById(R.id.lesson_filter_lesson_count);
        await(() -> "5 classes".equals(count.getText().toString()));

        clickText(filter, "Level 1");
        await(() -> "3 classes".equals(count.getText().toString()));
        assertEquals(5, names(adapter).size());

        filter.findViewById(R.id.lesson_filter_toolbar_apply_button).performClick();
        await(() -> names(adapter).size() == 3);
        assertEquals(Arrays.asList("Morning Hatha Flow", "Atmen und Ankommen", "Besser schlafen"), names(adapter));
        assertTrue(activity.getFilterService().getSharedFilter().isLevelFilterEnabled(1));
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static List<String> names(LessonAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!adapter.getItem(i).isSeparator()) {
                names.add(adapter.getItem(i).getItem().getName());
            }
        }
        return names;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
        for (Fragment fragment : fragments) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Clicks the clickable view that holds the text, as a tap on it would. */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
