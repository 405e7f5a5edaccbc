/*
 * Decides what happens when the user opens a lesson. The three-argument attendLesson fetches the
 * current profile and hands it to the four-argument form. That form checks the profile's rights
 * and the connection, then pushes a recording or live lesson fragment, shows an offline message,
 * or shows the subscription ended dialog.
 */
package com.lorbelix.lorbelix_android.utils;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.MessageDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.SubscriptionEndedDialogFactory;
import com.lorbelix.lorbelix_android.fragments.LiveLessonFragment;
import com.lorbelix.lorbelix_android.fragments.RecordingFragment;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.ConnectivityService;
import com.lorbelix.lorbelix_android.services.FragmentService;
import com.lorbelix.lorbelix_android.services.LessonService;
import com.lorbelix.lorbelix_android.services.Services;

public class LessonAttender {
    /**
     * Attends the lesson as the member's current profile allows.
     */
    public static void attendLesson(final Context context, final Services services, final Lesson lesson) {
        // A failed profile fetch goes to the error service's default handler, and no screen is
        // opened.
        services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) {
                attendLesson(context, services, profile, lesson);
                return null;
            }
        }).error(services.getErrorService().defaultErrorHandler());
    }

    public static void attendLesson(Context context, Services services,
                                    Profile profile, Lesson lesson) {
        ConnectivityService cs = services.getConnectivityService();
        LessonService ls = services.getLessonService();
        FragmentService fs = services.getFragmentService();

        // Recordings and live lessons are checked against different rights: isCanViewRec here and
        // isCanAttendLive in the other branch. Lacking the right shows the subscription ended
        // dialog in both branches.
        if (lesson.isRecording()) {
            if (profile.isCanViewRec()) {
                // A recording can play offline only if the lesson service reports it downloaded;
                // otherwise an offline message is shown.
                if (cs.isOnline() || ls.isDownloaded(lesson)) {
                    RecordingFragment f = fs.pushFragment(RecordingFragment.class);
                    f.setLesson(lesson);

                    // A profile with neither a first name nor an email marks the recording as a
                    // sample lesson.
                    if (profile.getFirstName() == null && profile.getEmail() == null) {
                        f.setSampleLesson(true);
                    }
                } else {
                    MessageDialogFactory.show(context, R.string.dialog_offline_recording_attend_title,
                            R.string.dialog_offline_recording_attend_content);
                }
            } else {
                SubscriptionEndedDialogFactory.create(context, services);
            }
        } else {
            if (profile.isCanAttendLive()) {
                // Live lessons have no offline path: without a connection, only the message dialog
                // appears.
                if (cs.isOnline()) {
                    LiveLessonFragment f = fs.pushFragment(LiveLessonFragment.class);
                    f.setLesson(lesson).setProfile(profile);
                } else {
                    MessageDialogFactory.show(context, R.string.dialog_offline_live_lesson_attend_title,
                            R.string.dialog_offline_live_lesson_attend_content);
                }
            } else {
                SubscriptionEndedDialogFactory.create(context, services);
            }
        }
    }
}
