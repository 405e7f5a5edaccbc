/*
 * Settings row listing the user's lesson languages and opening a language selection dialog on
 * click. After the dialog resolves, the lesson cache is cleared so lessons are loaded again for
 * the new languages, and the dialog's result is passed through.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.dialogs.LanguageSelectionDialogFactory;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.List;

public class ProfileLanguageSetting extends Setting {
    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(R.string.settings_profile_language);
    }

    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }

    @Override
    public String getValueSync(Context context, Services services) {
        // The list is used without a null check.
        List<String> langCodes = services.getPreferenceService().getLessonLanguages();

        String langString = "";
        // Joins display names with ", ", skipping the separator after the last index. Example: two
        // codes give name1 + ", " + name2.
        for (int i = 0; i < langCodes.size(); i++) {
            String code = langCodes.get(i);
            langString += Utils.langCodeToLanguage(code);
            if (i != (langCodes.size() - 1)) {
                langString += ", ";
            }
        }

        // An empty list means no filter and shows the "all languages" text instead of an empty
        // string.
        if (langCodes.isEmpty()) {
            langString = context.getString(R.string.settings_all_languages);
        }

        return langString;
    }

    @Override
    public Promise action(Context context, final Services services) {
        return LanguageSelectionDialogFactory.show(context, services).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object result) throws Throwable {
                services.getLessonService().clearCache();
                return result;
            }
        });
    }
}
