package com.zendesk.sdk.feedback;

import java.util.List;

/** Stand-in for Zendesk's ZendeskFeedbackConfiguration: how a support request is labelled. */
public interface ZendeskFeedbackConfiguration {
    List<String> getTags();

    String getAdditionalInfo();

    String getRequestSubject();
}
