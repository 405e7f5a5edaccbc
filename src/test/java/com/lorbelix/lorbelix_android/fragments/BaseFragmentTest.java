/*
 * Pushes two fragments onto a FragmentStackActivity and presses back three times. The top fragment
 * gets each back press first and is popped only when it returns false. When the last fragment lets
 * back through, the activity finishes.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorbelix.lorbelix_android.FragmentStackActivity;
import com.lorbelix.lorbelix_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * A minimal BaseFragment with a real layout. It does not override onBackPressed, so it takes
     * the base class's handling.
     */
    public static class Screen extends BaseFragment {
        @Override
        protected int getLayout() {
            return R.layout.fragment_lessons_main_page;
        }
    }

    /**
     * Counts each back press. It returns handles, where true consumes the press.
     */
    public static class HandlingScreen extends Screen {
        boolean handles = true;
        int backPresses;

        @Override
        public boolean onBackPressed() {
            backPresses++;
            return handles;
        }
    }

    @Test
    public void backGoesToTheTopScreenWhichIsPoppedOnlyWhenItLetsBackThrough() {
        ActivityController<FragmentStackActivity> controller = Robolectric.buildActivity(FragmentStackActivity.class);
        // The theme is set before setup so the layout can inflate with the app's theme.
        controller.get().setTheme(R.style.AppTheme);
        FragmentStackActivity activity = controller.setup().get();
        activity.pushFragment(Screen.class);
        HandlingScreen top = activity.pushFragment(HandlingScreen.class);
        // Commits the pushed fragments before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The top fragment consumed the press, so the stack stays at two.
        assertEquals(1, top.backPresses);
        assertEquals(2, activity.getFragmentStackSize());
        assertTrue(activity.isTopFragment(HandlingScreen.class));

        // Now the fragment lets back through, so it is popped after being asked.
        top.handles = false;
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, top.backPresses);
        assertEquals(1, activity.getFragmentStackSize());
        assertTrue(activity.isTopFragment(Screen.class));
        // One screen is still left, so back only popped the stack and the activity stays open.
        assertFalse(activity.isFinishing());

        // The last screen lets back through too, and the activity closes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
