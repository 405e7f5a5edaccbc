/*
 * Opens a lesson's share dialog with fake apps registered to take plain text. It checks which apps
 * the dialog lists, the send intent or clipboard text each choice produces, the tracking event
 * logged for each channel, and that any choice dismisses the dialog.
 */
package com.lorbelix.lorbelix_android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.LiveLessonsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** J35: the lesson page's share button offers the allowed apps, the SMS app and copy, and tracks the share. */
public class ShareDialogFactoryTest extends LessonJobsApp {

    @Test
    public void aLessonIsSharedThroughAnAllowedAppOrCopiedAndEachShareIsTracked() throws Exception {
        // Three apps take text/plain. Notes is the one the dialog should leave out, and Messages
        // becomes the default SMS app on the next line.
        installSharingApp("com.whatsapp", "WhatsApp");
        installSharingApp("com.example.notes", "Notes");
        installSharingApp("com.example.sms", "Messages");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        openLesson("Besser schlafen");
        ByteArrayOutputStream log = log();

        click(R.id.lesson_description_share_button);
        // Messages is offered because it is the default SMS package, and Copy is always an option.
        assertTrue(dialogShows("Messages") && dialogShows("Copy"));
        assertFalse(dialogShows("Notes"));
        clickText("WhatsApp");
        // Choosing an app starts the send intent directly, with no system chooser in between.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.whatsapp", shared.getPackage());
        // The shared text is the lesson name, a newline, then a deep link that ends with the
        // lesson id.
        assertEquals("Besser schlafen\nlorbelix://app/lesson105", shared.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.lesson_description_share_button);
        clickText("Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Besser schlafen\nlorbelix://app/lesson105", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // Tracking is logged asynchronously, so the test waits for the later copy event before
        // checking both.
        await(() -> log.toString().contains("\"channel\":\"copy\""));
        for (String channel : new String[] {"whatsapp", "copy"}) {
            // The lid 105 in each event matches the id in the shared deep link.
            assertTrue(log.toString().contains("{\"name\":\"share\",\"lid\":105,\"data\":{\"content_type\":\"lesson\",\"content\":\"Besser schlafen\",\"channel\":\"" + channel + "\"}}"));
        }
    }

    @Test
    public void choosingAnAppOrCopyClosesTheShareDialogsWindow() throws Exception {
        installSharingApp("com.whatsapp", "WhatsApp");
        startLoggedIn();
        await(() -> fragment(LiveLessonsFragment.class) != null);
        openLesson("Besser schlafen");

        for (String choice : new String[] {"WhatsApp", "Copy"}) {
            click(R.id.lesson_description_share_button);
            // Captured before the click, because clicking replaces or dismisses the latest dialog.
            Dialog share = ShadowDialog.getLatestDialog();
            clickText(choice);
            // A decor view no longer attached to a window means the dialog was dismissed.
            assertFalse(choice, share.getWindow().getDecorView().isAttachedToWindow());
        }
    }

    /** An installed app that takes shared text. */
    private static void installSharingApp(String packageName, String label) {
        // Registered for exactly ACTION_SEND with type text/plain. The label comes from
        // nonLocalizedLabel, so no resources are needed.
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = label;
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Share";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }
}
