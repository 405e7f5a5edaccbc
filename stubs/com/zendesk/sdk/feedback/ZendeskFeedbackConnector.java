package com.zendesk.sdk.feedback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Zendesk's feedback connector (the Zendesk SDK, which no reachable registry
 * serves): sends a support request made of a configuration's subject, tags and additional info
 * and the user's text. The support desk is kept in memory: each request is kept here and logged
 * under the tag "Zendesk", and success is reported on the main thread.
 */
public class ZendeskFeedbackConnector {
    private static final List<String> REQUESTS = new ArrayList<>();

    private final ZendeskFeedbackConfiguration configuration;

    public interface Callback {
        void onSuccess();
    }

    public ZendeskFeedbackConnector(ZendeskFeedbackConfiguration configuration) {
        this.configuration = configuration;
    }

    public void sendFeedback(String text, final Callback callback) {
        String request = "subject: " + configuration.getRequestSubject()
                + ", tags: " + configuration.getTags()
                + ", additional info: " + configuration.getAdditionalInfo()
                + ", text: " + text;
        // Unlike the Zendesk SDK, this stub sends nothing to a server, and sending never fails.
        REQUESTS.add(request);
        Log.i("Zendesk", "request " + REQUESTS.size() + ": " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
