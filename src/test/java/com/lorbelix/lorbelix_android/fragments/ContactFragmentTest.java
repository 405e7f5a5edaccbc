/*
 * Reaches the support form from the Settings list, types a message, sends it, and checks the
 * thank-you toast and the logged support request with its tags.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** J36: the support form, reached from Settings, sent through Zendesk (the rating prompt's way in: LessonCloseHelperTest). */
public class ContactFragmentTest extends LessonJobsApp {

    @Test
    public void settingsContactRowOpensTheFormAndTheMessageGoesToSupportWithTheAppsTags() throws Exception {
        startLoggedIn();
        // Opens Settings from the navigation menu and returns the fragment once it is shown.
        SettingsFragment settings = page(R.id.nav_settings, SettingsFragment.class);
        RecyclerView rows = settings.getView().findViewById(R.id.settings_recycler_view);
        await(() -> rows.getAdapter().getItemCount() > 0);
        // Scrolls one row at a time until the Contact us row is shown or the list ends, because
        // rows off screen are not laid out.
        for (int i = 0; i < rows.getAdapter().getItemCount() && !screenShows("Contact us"); i++) {
            rows.scrollToPosition(i);
            idle();
        }
        clickText("Contact us");
        awaitResumed(ContactFragment.class);

        // The log is captured before sending, so the support request's output lands in it.
        ByteArrayOutputStream log = log();
        type(R.id.contact_message, "The video stops after a minute");
        click(R.id.contact_send_button);
        // The form closes itself once the send succeeds.
        await(() -> fragment(ContactFragment.class) == null);
        assertEquals("Thank you, your message was sent.", ShadowToast.getTextOfLatestToast());
        // The tag shows the app's language, "en" here, and no additional info is sent with the
        // text.
        assertTrue(log.toString().contains("tags: [androidapp-en], additional info: null, text: The video stops after a minute"));
    }
}
