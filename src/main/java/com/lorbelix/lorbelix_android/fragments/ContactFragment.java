/*
 * Support contact screen with a toolbar, a close button, a message box and a send button. Sending
 * trims the text, does nothing if the result is empty, and otherwise hands it to a
 * ZendeskFeedbackConnector built from the screen's context. On success, a toast confirms the send
 * and the screen pops.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.utils.ContactZendeskConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConnector;

/**
 * Contact-support screen: the user's message goes to support through Zendesk, and the screen
 * closes once it is sent.
 */
public class ContactFragment extends BaseFragment {

    private EditText message;

    @Override
    protected int getLayout() {
        return R.layout.fragment_contact;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.contact_toolbar);
        // The close icon pops this screen, and any unsent text is dropped with it.
        toolbar.setNavigationIcon(R.drawable.close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServices().getFragmentService().popFragment();
            }
        });

        message = view.findViewById(R.id.contact_message);
        view.findViewById(R.id.contact_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // Trimmed, so a message of only spaces counts as empty and is not sent.
        String text = message.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // A new connector is built for each send, using a configuration made from the current
        // context.
        new ZendeskFeedbackConnector(new ContactZendeskConfiguration(getContext()))
                .sendFeedback(text, new ZendeskFeedbackConnector.Callback() {
                    @Override
                    public void onSuccess() {
                        // The request is kept even if the user has left the screen meanwhile.
                        if (isAdded()) {
                            Toast.makeText(getContext(), R.string.contact_sent, Toast.LENGTH_LONG).show();
                            // The screen closes only after a successful send, so the typed message
                            // stays visible until then.
                            getServices().getFragmentService().popFragment();
                        }
                    }
                });
    }
}
