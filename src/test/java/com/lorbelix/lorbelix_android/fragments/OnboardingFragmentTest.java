/*
 * Walks onboarding from the landing screen's sign-up button. Four goal taps leave three selected,
 * two experience taps leave one, and the summary shows the advanced text. Signing up then opens
 * the recommendations with the chosen goals and experience saved. The current page is read from
 * pixels of the page indicator, which native graphics mode actually draws into a bitmap.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

/** J6: the onboarding questions, their summary, and what they make of the account. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingFragmentTest extends RunningApp {
    @Test
    public void theAnswersShapeTheSummaryAndAfterSignUpOpenTheRecommendations() throws Exception {
        start();
        awaitLandingScreen();
        click(R.id.initial_sign_up_button);
        awaitResumed(OnboardingStarterFragment.class);
        click(R.id.onboarding_starter_start);
        awaitResumed(OnboardingFragment.class);
        assertEquals(0, currentDot());

        MultiSelectList goals = fragment(OnboardingGoalFragment.class).getView().findViewById(R.id.onboarding_selector);
        for (int i = 0; i < 4; i++) {
            tap(goals, i);
        }
        // The fourth goal is past the cap of three.
        assertEquals(3, goals.getSelectedItems().size());
        assertFalse(item(goals, 3).item.isSelected());
        click(R.id.onboarding_next);
        assertEquals(1, currentDot());

        MultiSelectList experience = fragment(OnboardingExperienceFragment.class).getView().findViewById(R.id.onboarding_selector);
        tap(experience, 0);
        // Tapping position 2 after 0 leaves a single choice, which the end expects to be
        // "advanced".
        tap(experience, 2);
        assertEquals(1, experience.getSelectedItems().size());
        click(R.id.onboarding_next);
        assertEquals(2, currentDot());
        // Both sides go through fromHtml and toString, so only the plain text is compared.
        assertEquals(Utils.fromHtml(activity.getString(R.string.onboarding_info_advanced)).toString(),
                ((TextView) view(R.id.onboarding_info_goals)).getText().toString());
        assertFalse(view(R.id.onboarding_next).isShown());

        click(R.id.onboarding_info_sign_up);
        awaitResumed(NewAccountFragment.class);
        type(R.id.new_account_name, "Ona Boarding");
        type(R.id.new_account_email, "ona@lorbelix.test");
        type(R.id.new_account_password, "secret12");
        click(R.id.new_account_create_button);

        awaitResumed(RecommendationMainPageFragment.class);
        assertEquals(Arrays.asList("flexibility", "strength", "relaxation"), activity.getPreferenceService().getUserGoals());
        assertEquals(Collections.singletonList("advanced"), activity.getPreferenceService().getUserExperience());
    }

    private void tap(MultiSelectList list, int position) {
        // Idles after each click so the selection change is done before the next tap or count.
        item(list, position).itemView.performClick();
        idle();
    }

    private static MultiSelectList.ItemViewHolder item(MultiSelectList list, int position) {
        // The list's first child is its RecyclerView; the holder is null for a row not laid out.
        return (MultiSelectList.ItemViewHolder) ((RecyclerView) list.getChildAt(0)).findViewHolderForAdapterPosition(position);
    }

    /** The page whose dot the page indicator draws dark. */
    private int currentDot() {
        View indicator = view(R.id.onboarding_pager_indicator);
        // Needs a laid-out indicator: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Scans the middle pixel row from left to right. Each run of fully opaque pixels is one
        // dot, counted at its first pixel, and a dot holding an opaque pixel with red below 0x80
        // is the dark one.
        int dot = -1;
        int current = -1;
        boolean inDot = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
            if (Color.alpha(pixel) == 255 && !inDot) {
                dot++;
            }
            inDot = Color.alpha(pixel) == 255;
            if (inDot && Color.red(pixel) < 0x80) {
                // Example: light, gap, dark, gap, light gives dot 0, 1, 2 and current 1; with no
                // dark pixel the result stays -1, and with two dark dots the later one wins.
                current = dot;
            }
        }
        return current;
    }
}
