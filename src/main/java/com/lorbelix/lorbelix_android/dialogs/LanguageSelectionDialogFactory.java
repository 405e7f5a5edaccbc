/*
 * Lets the user choose lesson languages from the ones on their profile. It loads the profile,
 * preselects the stored language ids, shows a multi-choice dialog and resolves with the selected
 * list when the dialog closes. An empty stored list means every language, so an empty list is both
 * the starting state and what a full selection is saved as. Only the positive button writes the
 * list to preferences, while dismissal by any route resolves the promise.
 */
package com.lorbelix.lorbelix_android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.Language;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LanguageSelectionDialogFactory extends DialogFactory {

    public static Promise show(final Context context, final Services services) {

        // Nothing is shown until the profile promise succeeds; a failure goes to the error
        // service's default handler.
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {

            @Override
            public Object run(final Profile profile) {

                final List<Language> languages = profile.getLessonLangList();
                // This same list object is cleared and refilled by the callback and then saved and
                // resolved, so the preference service must return a mutable list.
                final List<String> selectedLanguages = services.getPreferenceService().getLessonLanguages();
                final Set<String> selectedIds = new HashSet<>(selectedLanguages);
                final Promise.Deferred deferred = Promise.defer();
                final CharSequence[] items = new CharSequence[languages.size()];
                final List<Integer> checkedItems = new ArrayList<>();

                // Item labels come from Utils.langCodeToLanguage applied to each language id,
                // matched by index to the profile's language list.
                for (int i=0; i<languages.size(); i++) {
                    final Language language = languages.get(i);
                    items[i] = Utils.langCodeToLanguage(language.getId());

                    if (selectedIds.contains(language.getId())) {
                        checkedItems.add(i);
                    }
                }

                // No stored selection means all languages
                if (selectedLanguages.isEmpty()) {
                    // This runs only when selectedIds is empty, so the first loop added nothing
                    // and no index is doubled. Example: three languages and no stored ids gives
                    // checkedItems [0, 1, 2].
                    for (int i=0; i<languages.size(); i++) {
                        checkedItems.add(i);
                    }
                }

                DialogFactory.builder(context)
                        .title(R.string.dialog_language_selection_title)
                        .content(R.string.dialog_language_selection_content)
                        .positiveText(R.string.common_select)
                        .alwaysCallMultiChoiceCallback()
                        .items(items)
                        .itemsCallbackMultiChoice(checkedItems.toArray(new Integer[checkedItems.size()]), new MaterialDialog.ListCallbackMultiChoice() {

                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                // Checking every language is stored as an empty list, the same
                                // "all" form the preselection reads. Example: three languages with
                                // which [0, 1, 2] clears the list, while which [0, 2] gives the
                                // two matching ids. Unchecking all also leaves it empty, which
                                // reads back as all.
                                if (which.length == languages.size()) {
                                    selectedLanguages.clear();
                                } else {
                                    selectedLanguages.clear();

                                    for (int selection : which) {
                                        selectedLanguages.add(languages.get(selection).getId());
                                    }
                                }

                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Only the positive button persists; a dismissal without it still
                                // resolves with the edited in-memory list.
                                services.getPreferenceService().setLessonLanguages(selectedLanguages);
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs on every close, so callers always get the current
                                // selection, whether or not it was saved.
                                deferred.resolve(selectedLanguages);
                            }
                        })
                        .show();

                // The dialog's deferred promise is returned from inside the profile callback.
                return deferred.promise;
            }

        }).error(services.getErrorService().defaultErrorHandler());

    }

}
