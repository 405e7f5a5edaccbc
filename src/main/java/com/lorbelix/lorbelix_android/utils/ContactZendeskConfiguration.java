/*
 * Feedback configuration for the Zendesk SDK that tags each request with the app's locale. It
 * leaves the additional info and the subject unset by returning null.
 */
package com.lorbelix.lorbelix_android.utils;

import android.content.Context;

import com.lorbelix.lorbelix_android.R;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

import java.util.Collections;
import java.util.List;

public class ContactZendeskConfiguration implements ZendeskFeedbackConfiguration {
    Context context;

    public ContactZendeskConfiguration(Context context){
        this.context = context;
    }

    @Override
    public List<String> getTags() {
        String tag = "androidapp-";
        // Falls back to "en" when no Context was given; for example, a locale string of "de"
        // yields the single tag androidapp-de.
        tag += context != null ? context.getString(R.string.locale) :"en";
        return Collections.singletonList(tag);
    }

    @Override
    public String getAdditionalInfo() {
        return null;
    }

    @Override
    public String getRequestSubject() {
        return null;
    }
}
