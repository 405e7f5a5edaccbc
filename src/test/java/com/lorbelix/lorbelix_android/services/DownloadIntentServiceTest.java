/*
 * Tests downloading a recording for offline use, from its page to deletion, and the download
 * limit. A download intent is captured from the services the app started, then run directly
 * through DownloadIntentService. After that, the files under DOWNLOADED, the card text, offline
 * playback and deletion are checked.
 */
package com.lorbelix.lorbelix_android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.github.clans.fab.FloatingActionButton;
import com.lorbelix.lorbelix_android.LessonJobsApp;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.FavoritesFragment;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** J21: a recording downloaded for offline use through its page, shown on its card, played offline and deleted. */
public class DownloadIntentServiceTest extends LessonJobsApp {
    /** Where the app keeps its downloaded lessons: its files, group "lessons", by Base64 names. */
    private static final String DOWNLOADED = "downloadService/bGVzc29ucw/downloaded/";

    @Test
    public void aDownloadedRecordingIsKeptInTheAppsFilesAndPlaysOfflineUntilDeleted() throws Exception {
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        FloatingActionButton tools = view(R.id.lesson_description_action_download);
        fab(R.id.lesson_description_action_download);
        // Once queued, the action's label becomes "Cancel download".
        await(() -> "Cancel download".equals(tools.getLabelText()));
        // Taken before leaving the page. startedDownload consumes the started-service queue.
        Intent download = startedDownload();

        click(R.id.lesson_description_back_button);
        page(R.id.nav_favourites, FavoritesFragment.class);
        // The favourites card shows the queued download at 0%.
        await(() -> screenShows("Downloading 0%"));
        // Robolectric only records started services, so the test builds the service and runs
        // onHandleIntent itself with the captured intent.
        DownloadIntentService service = Robolectric.buildIntentService(DownloadIntentService.class, download).create().get();
        service.onHandleIntent(download);
        idle();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), DOWNLOADED + "MjA0");
        // The saved file has the size of the app's raw login video, which the download serves.
        assertEquals(Files.size(Paths.get("src/main/res/raw/login_background_video.mp4")), file.length());
        assertTrue(screenShows("Remove download"));

        clickText("Taukojumppa");
        awaitResumed(LessonDescriptionFragment.class);
        FloatingActionButton delete = view(R.id.lesson_description_action_download);
        assertEquals("Delete download", delete.getLabelText());
        // Offline, the recording must play from the local file URI.
        online(false);
        click(R.id.lesson_description_join_button);
        awaitResumed(RecordingFragment.class);
        VideoView video = view(R.id.recording_video_view);
        assertEquals(Uri.fromFile(file).toString(), shadowOf(video).getVideoURIString());

        online(true);
        activity.onBackPressed();
        awaitResumed(LessonDescriptionFragment.class);
        fab(R.id.lesson_description_action_download);
        // Confirming the delete removes the file and resets the label to "Download".
        clickText("Remove");
        assertFalse(file.exists());
        assertEquals("Download", ((FloatingActionButton) view(R.id.lesson_description_action_download)).getLabelText());
    }

    @Test
    public void pastTheDownloadLimitTheLimitDialogShowsAndNothingStarts() throws Exception {
        // Three lessons downloaded earlier, as many as config_recording_download_limit allows.
        File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), DOWNLOADED);
        downloaded.mkdirs();
        for (String id : new String[] {"MjAx", "MjAy", "MjAz"}) {
            // Three empty files count as three downloads. createNewFile returns true only if the
            // file did not exist yet.
            assertTrue(new File(downloaded, id).createNewFile());
        }
        startLoggedIn();
        page(R.id.nav_recordings, RecordingsFragment.class);
        openLesson("Taukojumppa");
        fab(R.id.lesson_description_action_download);
        await(() -> dialogShows("You can keep up to 3 lessons downloaded. Delete one to download another."));
        // The limit dialog must appear with no download service started.
        assertEquals(null, startedDownload());
    }

    /** The download the app has asked the system to run, if any. */
    private Intent startedDownload() {
        Intent intent;
        // Each call takes the next started service off the queue. Services without a "url" extra
        // are skipped and lost, so a second call never returns the same intent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.hasExtra("url")) {
                return intent;
            }
        }
        return null;
    }
}
