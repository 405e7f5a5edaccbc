/*
 * Runs the follow-ups when a lesson screen closes. onClose measures how long the lesson was open
 * from startTime and counts a full attendance when enough of the lesson's duration passed. It then
 * picks at most one of two prompts: the rating question dialogs when the full attendance count
 * hits a configured limit, otherwise the feedback screen. Separately, it tracks an end event and
 * posts SampleLessonEnded for visits that were not too short. Both prompts are scheduled after a
 * delay of twice the page change animation time.
 */
package com.lorbelix.lorbelix_android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.QuestionDialogFactory;
import com.lorbelix.lorbelix_android.events.SampleLessonEnded;
import com.lorbelix.lorbelix_android.fragments.ContactFragment;
import com.lorbelix.lorbelix_android.fragments.FeedbackFragment;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;

import de.greenrobot.event.EventBus;

public class LessonCloseHelper {
    public static void onClose(final Context context, final Services services,
                               final Lesson lesson, long startTime,
                               boolean hasReportedError) {
        final Resources r = context.getResources();
        // Both thresholds are configured in seconds and converted to milliseconds to match
        // presenceTime, which is wall clock time since startTime. A startTime of 0 means the
        // lesson never started and disables every time-based step below.
        long requiredPresenceTime = r.getInteger(R.integer.config_attendance_feedback_timeout_seconds) * 1000;
        long tooShortPresenceTime = r.getInteger(R.integer.config_attendance_end_event_timeout_seconds) * 1000;
        long presenceTime = System.currentTimeMillis() - startTime;

        boolean shouldShowFeedback = true;

        int[] ratingQuestionDialogShowLessonAttendLimits = r.getIntArray(R.array.config_rating_question_dialog_show_lesson_attend_limits);
        // Configured as a whole percentage and turned into a fraction, so 80 becomes 0.8. For a 45
        // minute lesson (2,700,000 ms), more than 2,160,000 ms of presence then counts as a full
        // attendance.
        float lessonFullAttendancePercentage = r.getInteger(R.integer.config_lesson_full_attendance_percentage) / 100F;

        // increase the lesson full attendance count if the lesson was open longer than lesson_full_attendance_percentage% of its duration
        if (startTime != 0 && presenceTime > (lesson.getDurationMillis() * lessonFullAttendancePercentage)) {
            services.getPreferenceService().incrementLessonFullAttendanceCount();
            services.getSystemService().log("full attendance of lesson %d. incrementing counter to %d", lesson.getId(),
                    services.getPreferenceService().getLessonFullAttendanceCount());
        }

        boolean isLastDialog = false;
        // The counter is incremented before this check, so the close that brings the count up to a
        // limit is the one that shows the dialog. The check is skipped offline and once the dialog
        // has been marked shown for good.
        if (!services.getPreferenceService().isRatingQuestionDialogShown() && services.getConnectivityService().isOnline()) {
            int count = ratingQuestionDialogShowLessonAttendLimits.length;

            for (int i = 0; i < count; i++) {
                // Needs exact equality with a limit, scanned in array order, and only the first
                // match is used. Example: with limits 3, 10 and 25, the dialog shows at counts 3
                // and 10, and at 25, the last index, with isLastDialog set; count 11 shows
                // nothing.
                if (services.getPreferenceService().getLessonFullAttendanceCount() == ratingQuestionDialogShowLessonAttendLimits[i]) {
                    if (i == (count-1)) {
                        isLastDialog = true; // the last limit marks the rating question dialog as shown for good
                    }

                    showRatingQuestionDialog(context, services, isLastDialog);
                    // A rating dialog replaces the feedback screen for this close, so the user
                    // never gets both.
                    shouldShowFeedback = false;
                    break;
                }
            }
        }

        // Feedback needs a started lesson that stayed open at least the required time, a
        // connection, and no error reported by the lesson screen.
        if (shouldShowFeedback && startTime != 0 && presenceTime >= requiredPresenceTime && services.getConnectivityService().isOnline() && !hasReportedError) {
            showFeedbackView(context, services, lesson);
        }

        // This uses its own separate threshold, so the end event can be tracked even when no
        // prompt is shown. SampleLessonEnded is posted for every lesson that passes this test,
        // sample or not.
        if (startTime != 0 && presenceTime >= tooShortPresenceTime) {
            trackEndEvent(services, lesson, presenceTime);
            EventBus.getDefault().post(new SampleLessonEnded());
        }
    }

    private static void showFeedbackView(final Context context, final Services services,
                                         final Lesson lesson) {
        // The push waits twice the page change animation duration; multiplying by 2L keeps the
        // product a long.
        Promise.delay(context.getResources().getInteger(R.integer.config_page_change_animation_duration_millis) * 2L)
                .then(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object o) throws Throwable {

                        FeedbackFragment f = services.getFragmentService()
                                .pushFragment(FeedbackFragment.class);
                        f.setLessonId(lesson.getId());

                        return null;
                    }
                });
    }

    private static void showRatingQuestionDialog(final Context context, final Services services,
                                                 boolean isLastDialog) {
        Resources r = context.getResources();
        long animationDuration = r.getInteger(R.integer.config_page_change_animation_duration_millis);

        // The flag is set before the dialog appears, so after the last limit the dialogs never
        // return, even if the user dismisses them. At earlier limits the flag is set only by a
        // successful store visit further down.
        if (isLastDialog) {
            services.getPreferenceService().setRatingQuestionDialogShown(true);
        }

        Promise.delay(animationDuration * 2)
                .then(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object o) throws Throwable {
                        return QuestionDialogFactory.show(context,
                                R.string.dialog_rating_question_1_title, 0,
                                R.string.dialog_rating_question_1_yes,
                                R.string.dialog_rating_question_1_not_really);
                    }
                })
                .then(new Promise.Callback<Boolean>() {
                    @Override
                    public Object run(Boolean answer) throws Throwable {
                        if (answer == null) {
                            // User left the first dialog without answering.
                            return null;
                        }
                        if (answer) {
                            // User answered yes and likes Yogaia.
                            // Ask if they'd be willing to rate/review Lorbelix in app store.
                            return QuestionDialogFactory.show(context,
                                    R.string.dialog_rating_question_2_content,
                                    0,
                                    R.string.dialog_rating_question_2_yes,
                                    R.string.common_no_thanks);
                        } else {
                            // User isn't happy with Yogaia so send them to the ContactFragment
                            services.getFragmentService().pushFragment(ContactFragment.class);
                        }
                        return null;
                    }
                })
                .then(new Promise.Callback<Boolean>() {
                    @Override
                    public Object run(Boolean answer) throws Throwable {
                        if (answer == null) {
                            // User left the dialog without answering;
                            // Or user was taken to ContactFragment.
                            // Neither should result in setRatingQuestionDialogShown
                            return null;
                        }

                        if (answer) { // User answered yes and would be willing to rate Lorbelix
                            final String appPackageName = context.getPackageName();
                            // Send user to the Google Play store
                            final Uri uri = Uri.parse("market://details?id=" + appPackageName);
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // The flag is recorded only after the store intent starts. If starting
                            // it throws, the error is logged and the dialogs can appear again at a
                            // later limit.
                            try {
                                context.startActivity(goToMarket);
                                services.getPreferenceService().setRatingQuestionDialogShown(true);
                            } catch (Throwable e) {
                                services.getSystemService().logError("error starting rating intent",
                                        e);
                            }
                        }
                        return null;
                    }
                });
    }

    private static void trackEndEvent(Services services, Lesson lesson, long presenceTime) {
        // Integer division drops partial seconds, so 95,999 ms is tracked as 95 seconds.
        // Recordings and live lessons go to separate tracking calls.
        int presenceSeconds = (int)(presenceTime/1000);

        if (lesson.isRecording()) {
            services.getTrackingService().trackRecordingEnded(lesson.getId(), presenceSeconds);
        } else {
            services.getTrackingService().trackLiveClassEnded(lesson.getId(), presenceSeconds);
        }
    }

}
