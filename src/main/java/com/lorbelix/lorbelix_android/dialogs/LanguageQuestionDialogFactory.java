/*
 * Asks, in a dialog that can't be cancelled, which lesson languages the user wants. It returns a
 * promise that resolves with null after the choice is handled. One button stores only the app's
 * own locale, one opens the language selection dialog and waits for it, and one defers the choice
 * with no change.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.Collections;

public class LanguageQuestionDialogFactory extends DialogFactory {

    /**
     * The dialog can't be cancelled and its buttons are stacked, so the flow ends only through one
     * of the three buttons, and each branch resolves the promise exactly once.
     */
    public static Promise create(final Context context, final Services services) {
        final Promise.Deferred deferred = Promise.defer();

        builder(context)
                .title(R.string.dialog_language_question_title)
                .content(R.string.dialog_language_question_content)
                .positiveText(R.string.dialog_language_question_own_language_only)
                .negativeText(R.string.dialog_language_question_pick_languages)
                .neutralText(R.string.dialog_language_question_pick_later)
                .forceStacking(true)
                .cancelable(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (which == DialogAction.POSITIVE) {
                            // Stores a one-element list holding the locale string resource, which
                            // replaces any earlier selection.
                            services.getPreferenceService().setLessonLanguages(Collections.singletonList(context.getString(R.string.locale)));
                            deferred.resolve(null);
                        } else if(which == DialogAction.NEGATIVE) {
                            // Resolution waits until the selection dialog's promise settles; its
                            // result is dropped and null is passed on.
                            LanguageSelectionDialogFactory.show(context, services)
                                    .then(new Promise.Callback() {

                                        @Override
                                        public Object run(Object input) {
                                            deferred.resolve(null);
                                            return null;
                                        }
                                    });
                        } else {
                            // The neutral button resolves at once and leaves stored languages as
                            // they are.
                            deferred.resolve(null);
                        }
                    }

                })

                .show();

        return deferred.promise;
    }

}
