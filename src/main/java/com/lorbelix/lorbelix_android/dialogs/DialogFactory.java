/*
 * Builds the shared MaterialDialog starting point for the app's dialogs. It sets the light theme,
 * the app's background and dark text colours, the two bundled typefaces, and the primary colour on
 * all three action buttons, and callers then chain their own title, content and texts.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.lorbelix.lorbelix_android.R;

public class DialogFactory {

    /**
     * A new builder is made on each call, so settings one caller chains on never carry over to
     * another dialog.
     */
    public static MaterialDialog.Builder builder(Context context) {
        return new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .backgroundColorRes(R.color.background_light)
                .titleColorRes(R.color.text_dark)
                .contentColorRes(R.color.text_dark)
                .typeface("WhitneySSm-Medium-Bas.otf", "WhitneySSm-Book-Bas.otf")
                .positiveText(R.string.dialog_language_question_own_language_only)
                .positiveColorRes(R.color.lorbelix_primary)
                .negativeColorRes(R.color.lorbelix_primary)
                .neutralColorRes(R.color.lorbelix_primary);
    }

}
