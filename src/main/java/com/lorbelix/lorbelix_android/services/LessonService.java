/*
 * Declares the lesson operations the app uses: fetching live lessons, bookings, recordings,
 * collections and categories, changing favorites and schedules, downloading recordings and loading
 * images into views. Most calls return a Promise that settles later. The download checks, the
 * access test, the URL builder and the image loaders are synchronous.
 */
package com.lorbelix.lorbelix_android.services;

import android.widget.ImageView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.models.Profile;

import java.io.File;

public interface LessonService {
    Promise getLiveLessons();
    Promise getLiveLesson(long lessonId);
    Promise getMyBookings();
    Promise getRecordings();
    Promise getRecording(long lessonId);
    Promise getFavoriteRecordings();
    Promise getLesson(long lessonId);
    Promise getCollections();
    Promise getCollection(long collectionId, int lessonCount);
    Promise getCollections(String token);
    Promise getCollection(String tag, String token);
    Promise getScheduledLessons();
    Promise getFreeLessons();
    boolean isAccessedLesson(Profile profile, Lesson lesson);
    Promise removeScheduledLesson(long lessonId);
    Promise getCategories();
    Promise attendLiveClass(Lesson lesson);
    Promise sendFeedback(long lessonId, int rating, String feedback);
    Promise sendScheduleLesson(long lessonId, String scheduleTime);
    Promise setFavorite(Lesson lesson, boolean flag);
    Promise download(Lesson lesson);
    void deleteDownload(Lesson lesson);
    /**
     * Boxed so it can return null, which the implementation uses both for "not downloading" and
     * for a lesson that is not a recording.
     */
    Float getDownloadProgress(Lesson lesson);
    boolean isDownloaded(Lesson lesson);
    File getDownloadedFile(Lesson lesson);
    void garbageCollectDownloadedFiles();
    void clearCache();
    void getLessonImage(Lesson lesson, ImageView imageView);
    void getCollectionImage(LessonCollection lessonCollection, ImageView imageView);
    void getRecommendationLessonImage(Lesson lesson, ImageView imageView);
    String getLessonArchiveUrl(Lesson lesson);
    Promise getLessonDownloadLink(Lesson lesson);
    Promise getSampleLessons();

    /**
     * Values a download promise resolves with. Only DownloadStarted means a new download was
     * queued; the other three mean nothing was started.
     */
    enum DownloadResult { DownloadStarted, AlreadyDownloading, AlreadyDownloaded, DownloadLimitReached }
}
