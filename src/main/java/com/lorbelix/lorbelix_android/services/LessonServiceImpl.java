/*
 * Implements the lesson service on top of the backend client, three promise caches taken from
 * CacheServiceImpl, and DownloadIntentService. Each remote call is adapted from a Retrofit
 * callback into a promise through a Deferred. Most list getters run that call through a cache
 * under a string key, mark favorites by comparing lesson ids, and filter after the cache, so the
 * cached list itself stays unfiltered. Favorite changes go to the backend, then to notifications
 * and the calendar for non-recordings, and clear the lesson and collection caches. Downloads are
 * keyed by the lesson id as a string, and bus events for them are turned back into lesson events;
 * onCreate must register the instance first.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.dialogs.QuestionDialogFactory;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.events.DownloadEvent;
import com.lorbelix.lorbelix_android.events.DownloadProgressEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadCancelledEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadErrorEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadProgressEvent;
import com.lorbelix.lorbelix_android.events.LessonDownloadSuccessEvent;
import com.lorbelix.lorbelix_android.models.EmptyBody;
import com.lorbelix.lorbelix_android.models.FeedbackPayload;
import com.lorbelix.lorbelix_android.models.FileInfo;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.ScheduleLessonPayload;
import com.lorbelix.lorbelix_android.utils.PromiseCache;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class LessonServiceImpl implements LessonService {

    /**
     * Group name passed to every DownloadIntentService call here; the event handlers drop any
     * event from another group.
     */
    private static final String DOWNLOAD_GROUP = "lessons";
    private final Context context;
    private final BackendService backend;
    private final PreferenceService preferenceService;
    private final CalendarService calendarService;
    private final NotificationService notificationService;
    private final RecommendationService recommendationService;
    /**
     * The three cache fields are set in the constructor and nulled by onDestroy, and nothing sets
     * them again.
     */
    private PromiseCache lessonCache;
    private PromiseCache collectionCache;
    private PromiseCache categoryCache;

    public LessonServiceImpl(Context context, BackendService backend, PreferenceService preferenceService, NotificationService notificationService, CalendarService calendarService, RecommendationService recommendationService) {
        this.context = context;
        this.backend = backend;
        this.preferenceService = preferenceService;
        this.notificationService = notificationService;
        this.calendarService = calendarService;
        this.recommendationService = recommendationService;
        // All three caches come from the same CacheServiceImpl lookup, built from the context's
        // cache directory and resources.
        lessonCache = CacheServiceImpl.getInstance(context.getCacheDir(), context.getResources()).getLessonCache();
        collectionCache = CacheServiceImpl.getInstance(context.getCacheDir(), context.getResources()).getCollectionCache();
        categoryCache = CacheServiceImpl.getInstance(context.getCacheDir(), context.getResources()).getCategoryCache();
    }

    /**
     * Resolves with a Boolean: true once the change is applied, false only when the user declines
     * the removal dialog. Caches are cleared only on true, so a declined removal leaves the cached
     * lists as they were.
     */
    @Override
    public Promise setFavorite(final Lesson lesson, boolean flag) {
        Promise p = flag ? addFavorite(lesson) : removeFavorite(lesson);
        return p.then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean result) throws Throwable {
                if (result) {
                    clearCache();
                }
                return result;
            }
        });
    }

    /**
     * Steps run in order: backend call, mark the lesson, then for non-recordings register a
     * notification and then add a calendar event. A rejection at any step skips the rest, and the
     * chain resolves true only when all succeed.
     */
    private Promise addFavorite(final Lesson lesson) {
        return addFavoriteImpl(lesson).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object v) throws Throwable {
                lesson.setIsFavorite(true);
                return lesson.isRecording() ? v : notificationService.registerNotificationForLesson(lesson);
            }
        }).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object v) throws Throwable {
                return lesson.isRecording() ? v : calendarService.addLessonEvent(lesson);
            }
        }).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object v) throws Throwable {
                return true;
            }
        });
    }

    private Promise removeFavorite(final Lesson lesson) {
        // Starts as resolved true, so a lesson that is not a downloaded recording skips the dialog
        // and goes straight to removal.
        Promise p = Promise.resolve(true);
        // Removing a downloaded recording also deletes its file, so ask first
        if (lesson.isRecording() && isDownloaded(lesson)) {
            p = QuestionDialogFactory.show(context,
                    R.string.dialog_lesson_delete_favorite_confirm_title,
                    R.string.dialog_lesson_delete_favorite_confirm_content,
                    R.string.common_remove);
        }
        return p.then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean confirmed) throws Throwable {
                // A false answer from the dialog ends the chain with false, so nothing is deleted
                // and setFavorite leaves the caches alone.
                if (!confirmed) {
                    return false;
                }
                // The local file is deleted before the backend call, so it is already gone if that
                // call later rejects.
                if (lesson.isRecording()) {
                    deleteDownload(lesson);
                }
                return removeFavoriteImpl(lesson).then(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object v) throws Throwable {
                        // Only non-recordings had a notification and calendar event added in
                        // addFavorite, so only those are undone here.
                        if (!lesson.isRecording()) {
                            notificationService.unregisterNotificationForLesson(lesson);
                            calendarService.removeLessonEvent(lesson);
                        }
                        lesson.setIsFavorite(false);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * The same Deferred pattern is used by every uncached call below: the backend callback
     * resolves or rejects the deferred, and its promise is returned at once.
     */
    private Promise addFavoriteImpl(Lesson lesson) {
        Promise.Deferred deferred = Promise.defer();
        backend.setFavorite(lesson.getId(), EmptyBody.create(), Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    private Promise removeFavoriteImpl(Lesson lesson) {
        Promise.Deferred deferred = Promise.defer();
        backend.removeFavorite(lesson.getId(), Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * Fetches all lessons and the user's bookings together, marks each lesson favorite if its id
     * appears among the bookings, caches that list under "live_lessons", and then applies the live
     * filter to what comes out of the cache.
     */
    public Promise getLiveLessons() {
        return lessonCache.executeCached("live_lessons", new PromiseCache.Operation() {
            @Override
            public Promise run() {
                // Promise.all keeps the order of its arguments, so index 0 holds the lesson list
                // and index 1 the bookings.
                return Promise.all(getLiveLessonsUncached(), getMyBookings()).then(new Promise.Callback<List<List<Lesson>>>() {
                    @Override
                    public Object run(List<List<Lesson>> result) {
                        List<Lesson> lessons = result.get(0);
                        List<Lesson> bookings = result.get(1);
                        setFavorites(lessons, bookings);
                        return lessons;
                    }
                });
            }
        }).then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> result) throws Throwable {
                return Lesson.filterLiveLessons(result);
            }
        });
    }

    /**
     * Searches the filtered live list by id and resolves null when no lesson matches, rather than
     * rejecting.
     */
    public Promise getLiveLesson(final long lessonId) {
        return getLiveLessons().then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> result) throws Throwable {
                for (Lesson lesson: result) {
                    if (lesson.getId() == lessonId) {
                        return lesson;
                    }
                }
                return null;
            }
        });
    }

    private Promise getLiveLessonsUncached() {
        Promise.Deferred deferred = Promise.defer();
        // The two int arguments of getLessons are used in four combinations: (1,0) here, (1,1) for
        // bookings, (0,0) for recordings and (0,1) for favorite recordings, each under its own
        // cache key.
        backend.getLessons(1, 0, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * Also used inside getLiveLessons and getCollection, which go through the same "my_bookings"
     * key in lessonCache.
     */
    public Promise getMyBookings() {
        return lessonCache.executeCached("my_bookings", new PromiseCache.Operation() {
            @Override
            public Promise run() {
                return getMyBookingsUncached();
            }
        }).then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> result) throws Throwable {
                return Lesson.filterLiveLessons(result);
            }
        });
    }

    private Promise getMyBookingsUncached() {
        Promise.Deferred deferred = Promise.defer();
        backend.getLessons(1, 1, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    @Override
    public Promise getRecordings() {
        return lessonCache.executeCached("recordings", new PromiseCache.Operation() {
            @Override
            public Promise run() {
                // Same shape as getLiveLessons: recordings are marked favorite when their id is in
                // the favorite recordings list, then cached and filtered.
                return Promise.all(getRecordingsUncached(), getFavoriteRecordings()).then(new Promise.Callback<List<List<Lesson>>>() {
                    @Override
                    public Object run(List<List<Lesson>> result) {
                        List<Lesson> lessons = result.get(0);
                        List<Lesson> favorites = result.get(1);
                        setFavorites(lessons, favorites);
                        return lessons;
                    }
                });
            }
        }).then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> result) throws Throwable {
                return Lesson.filterRecordings(result);
            }
        });
    }

    public Promise getRecording(final long lessonId) {
        return getRecordings().then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> result) throws Throwable {
                for (Lesson lesson: result) {
                    if (lesson.getId() == lessonId) {
                        return lesson;
                    }
                }
                return null;
            }
        });
    }

    private Promise getRecordingsUncached() {
        Promise.Deferred deferred = Promise.defer();
        backend.getLessons(0, 0, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * Its result is used to mark recordings and collection lessons as favorites and to decide
     * which downloaded files garbageCollectDownloadedFiles treats as valid.
     */
    @Override
    public Promise getFavoriteRecordings() {
        return lessonCache.executeCached("my_favorites", new PromiseCache.Operation() {
            @Override
            public Promise run() {
                return getFavoriteRecordingsUncached();
            }
        }).then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> result) throws Throwable {
                return Lesson.filterRecordings(result);
            }
        });
    }

    private Promise getFavoriteRecordingsUncached() {
        Promise.Deferred deferred = Promise.defer();
        backend.getLessons(0, 1, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * Not cached; the then step returns the lesson unchanged.
     */
    @Override
    public Promise getLesson(final long lessonId) {
        return getLessonUncached(lessonId).then(new Promise.Callback<Lesson>() {
            @Override
            public Object run(Lesson lesson) throws Throwable {
                return lesson;
            }
        });
    }

    private Promise getLessonUncached(long lessonId) {
        Promise.Deferred deferred = Promise.defer();
        backend.getLesson(lessonId, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * The key lowercases the token and turns null into the text "null", so "ABC" and "abc" share
     * the entry "collections_abc", and getCollections() uses "collections_null".
     */
    public Promise getCollections(final String token) {
        return collectionCache.executeCached("collections_" + (token != null ? token.toLowerCase() : "null"), new PromiseCache.Operation() {
            @Override
            public Promise run() {
                return getCollectionsUncached(token);
            }
        });
    }

    private Promise getCollectionsUncached(String token) {
        Promise.Deferred deferred = Promise.defer();
        backend.getCollections("ios", token, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    public Promise getCollections() {
        return getCollections(null);
    }

    /**
     * Both the id and the limit are in the key, so the same collection asked for with limits 10
     * and 20 is stored twice, as "collection_42_10" and "collection_42_20".
     */
    public Promise getCollection(final long collectionId, final int limit) {
        return collectionCache.executeCached("collection_" + collectionId + "_" + limit, new PromiseCache.Operation() {
            @Override
            public Promise run() {
                return Promise.all(getCollectionUncached(collectionId, limit), getFavoriteRecordings(), getMyBookings()).spread(new Promise.Spread3<LessonCollection, List<Lesson>, List<Lesson>>() {
                    @Override
                    public Object run(LessonCollection collection, List<Lesson> favorites, List<Lesson> bookings) {
                        // Favorites and bookings are merged, so a collection lesson is marked
                        // favorite if its id is in either list. The lessons in the collection are
                        // changed in place before the collection is cached.
                        List<Lesson> myLessons = new ArrayList<Lesson>();
                        myLessons.addAll(favorites);
                        myLessons.addAll(bookings);
                        setFavorites(collection.getClasslist(), myLessons);
                        return collection;
                    }
                });
            }
        });
    }

    private Promise getCollectionUncached(long collectionId, int limit) {
        Promise.Deferred deferred = Promise.defer();
        backend.getCollection(collectionId, limit, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * Only the tag is in the key, so calls with the same tag and different tokens share one entry.
     * The key uses the same "collections_" prefix as getCollections(token).
     */
    public Promise getCollection(final String tag, final String token) {
        return collectionCache.executeCached("collections_" + tag, new PromiseCache.Operation() {
            @Override
            public Promise run() {
                return getCollectionsUncached(tag, token);
            }
        });
    }

    private Promise getCollectionsUncached(String tag, String token) {
        Promise.Deferred deferred = Promise.defer();
        backend.getCollections(tag, token, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    @Override
    public Promise getCategories() {
        // Categories live in their own cache, which clearCache does not clear.
        return categoryCache.executeCached("categories", new PromiseCache.Operation() {
            @Override
            public Promise run() {
                return getCategoriesUncached();
            }
        });
    }

    private Promise getCategoriesUncached() {
        Promise.Deferred deferred = Promise.defer();
        backend.getCategoryList(Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * The calls from here to sendFeedback are not cached; each one makes a backend request and
     * resolves with its response.
     */
    public Promise attendLiveClass(final Lesson lesson) {
        Promise.Deferred deferred = Promise.defer();
        backend.attendLiveClass(lesson.getId(), Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    @Override
    public Promise sendFeedback(final long lessonId, final int rating, final String comment) {
        Promise.Deferred deferred = Promise.defer();
        backend.sendFeedback(FeedbackPayload.create(lessonId, rating, comment), Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * A non-recording throws IllegalArgumentException synchronously instead of returning a
     * rejected promise.
     */
    @Override
    public Promise download(final Lesson recording) {
        if (!recording.isRecording()) {
            throw new IllegalArgumentException("lesson is not a recording");
        }
        // The checks run in this order: already downloaded, then in progress (progress not null),
        // then the download limit. Only after all three pass does anything start.
        if (isDownloaded(recording)) {
            return Promise.resolve(DownloadResult.AlreadyDownloaded);
        }
        if (getDownloadProgress(recording) != null) {
            return Promise.resolve(DownloadResult.AlreadyDownloading);
        }
        List<FileInfo> downloadingFiles = DownloadIntentService.getDownloadingFiles(context, DOWNLOAD_GROUP);
        List<FileInfo> downloadedFiles = DownloadIntentService.getDownloadedFiles(context, DOWNLOAD_GROUP);
        // Running and finished downloads count together, so with a limit of 5, three running and
        // two finished give 5 >= 5 and resolve DownloadLimitReached.
        int downloadLimit = context.getResources().getInteger(R.integer.config_recording_download_limit);
        if (downloadingFiles.size() + downloadedFiles.size() >= downloadLimit) {
            return Promise.resolve(DownloadResult.DownloadLimitReached);
        }
        // A favorite starts at once. Any other recording is first made a favorite, which shows no
        // dialog; the download starts only after that resolves, and setFavorite's Boolean result
        // is not checked. If setFavorite rejects, no download starts and the returned promise
        // rejects.
        if (recording.isFavorite()) {
            downloadImpl(recording);
            return Promise.resolve(DownloadResult.DownloadStarted);
        }
        // Downloaded recordings are kept as favorites
        return setFavorite(recording, true).then(new Promise.Callback<Object>() {
            @Override
            public Object run(Object v) throws Throwable {
                downloadImpl(recording);
                return DownloadResult.DownloadStarted;
            }
        });
    }

    /**
     * The file id is the lesson id as a decimal string; the event handlers below parse it back
     * with Long.valueOf. The boolean from startDownload is not used by download.
     */
    private boolean downloadImpl(Lesson recording) {
        return DownloadIntentService.startDownload(context, DOWNLOAD_GROUP, String.valueOf(recording.getId()), getLessonArchiveUrl(recording));
    }

    @Override
    public void deleteDownload(Lesson recording) {
        // Non-recordings are ignored without error, so removeFavorite can call this for any
        // lesson.
        if (!recording.isRecording()) {
            return;
        }
        DownloadIntentService.deleteDownload(context, DOWNLOAD_GROUP, String.valueOf(recording.getId()));
    }

    @Override
    public Float getDownloadProgress(Lesson recording) {
        // Null covers both non-recordings and recordings with no progress reported, which download
        // treats as "not in progress".
        if (!recording.isRecording()) {
            return null;
        }
        return DownloadIntentService.getDownloadProgress(DOWNLOAD_GROUP, String.valueOf(recording.getId()));
    }

    @Override
    public boolean isDownloaded(Lesson recording) {
        if (!recording.isRecording()) {
            return false;
        }
        return DownloadIntentService.isDownloaded(context, DOWNLOAD_GROUP, String.valueOf(recording.getId()));
    }

    @Override
    public File getDownloadedFile(Lesson recording) {
        // Unlike the other download helpers, this does not check isRecording. It scans the
        // finished files of the group for a matching id and returns null when none matches.
        List<FileInfo> downloadedFiles = DownloadIntentService.getDownloadedFiles(context, DOWNLOAD_GROUP);
        for (FileInfo fileInfo: downloadedFiles) {
            if (String.valueOf(recording.getId()).equals(fileInfo.getFileId())) {
                return new File(fileInfo.getAbsolutePath());
            }
        }
        return null;
    }

    @Override
    public void garbageCollectDownloadedFiles() {
        // Runs in the background; nothing waits for it. The ids of the current favorite recordings
        // are passed as the valid ids for the group.
        getFavoriteRecordings().then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> favoriteRecordings) throws Throwable {
                ArrayList<String> validIds = new ArrayList<String>();
                for (Lesson recording: favoriteRecordings) {
                    validIds.add(String.valueOf(recording.getId()));
                }
                DownloadIntentService.startGarbageCollection(context, DOWNLOAD_GROUP, validIds);
                return favoriteRecordings;
            }
        });
    }

    /**
     * Registers this instance on the default EventBus; the onEventMainThread handlers get nothing
     * until this runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
    }

    /**
     * After this the cache fields are null, so the cached getters and clearCache can no longer be
     * used on this instance.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        lessonCache = null;
        collectionCache = null;
        categoryCache = null;
    }

    /**
     * Clears lesson and collection lists and the recommendation cache, so favorite flags are
     * fetched fresh next time. Categories are not cleared.
     */
    @Override
    public void clearCache() {
        lessonCache.clear();
        collectionCache.clear();
        recommendationService.clearCache();
    }

    public void getLessonImage(Lesson lesson, ImageView imageView) {
        setImageToImageView(lesson.getInstructorImg(), imageView, 150, 150);
    }

    @Override
    public void getCollectionImage(LessonCollection lessonCollection, ImageView imageView) {
        setImageToImageView(lessonCollection.getImageUrl(), imageView, 600, 300);
    }

    @Override
    public void getRecommendationLessonImage(Lesson lesson, ImageView imageView) {
        setImageToImageView(lesson.getInstructorImg(), imageView, 300, 300);
    }

    /**
     * A URL not starting with "http" (which also matches "https") is joined to the backend URL
     * from preferences. A width or height of 0 loads the image at its own size; otherwise Picasso
     * resizes it.
     */
    private void setImageToImageView(String relativeUrl, ImageView imageView, int width, int height) {
        String url = relativeUrl;
        if (!url.startsWith("http")) {
            url = Utils.pathJoin(getBaseUrl(), url);
        }
        if (width != 0 && height != 0) {
            Picasso.get().load(url).resize(width, height).into(imageView);
        } else {
            Picasso.get().load(url).into(imageView);
        }
    }

    @Override
    public String getLessonArchiveUrl(Lesson lesson) {
        // Same rule as the image URLs: absolute http(s) URLs are kept, others are joined to the
        // backend base URL.
        return lesson.getArchiveUrl().startsWith("http") ? lesson.getArchiveUrl() : Utils.pathJoin(getBaseUrl(), lesson.getArchiveUrl());
    }

    @Override
    public Promise getLessonDownloadLink(final Lesson lesson) {
        Promise.Deferred deferred = Promise.defer();
        backend.getDownloadInfo(lesson.getId(), Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    @Override
    public Promise sendScheduleLesson(long lessonId, String scheduledTime) {
        Promise.Deferred deferred = Promise.defer();
        backend.postScheduleLesson(lessonId, ScheduleLessonPayload.create(scheduledTime), Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    @Override
    public Promise removeScheduledLesson(long lessonId) {
        Promise.Deferred deferred = Promise.defer();
        backend.removeScheduledLesson(lessonId, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    @Override
    public Promise getScheduledLessons() {
        Promise.Deferred deferred = Promise.defer();
        backend.getScheduledLessons(1, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    /**
     * Uses its own Retrofit callback instead of promisifiedRetrofitCallback so it can read the
     * response headers. Failures are wrapped with NetworkError.wrap before rejecting.
     */
    @Override
    public Promise getSampleLessons() {
        final Promise.Deferred deferred = Promise.defer();
        backend.getSampleLessons(1, new Callback<List<Lesson>>() {
            @Override
            public void success(List<Lesson> lessons, Response response) {
                // The cookie is stored before the promise resolves, so code waiting on the lessons
                // runs after it is saved.
                setAnonymousCookie(response);
                deferred.resolve(lessons);
            }

            @Override
            public void failure(RetrofitError e) {
                deferred.reject(NetworkError.wrap(e));
            }
        });
        return deferred.promise;
    }

    /**
     * Header names are compared in lowercase, so "Set-Cookie" matches. Only the first such header
     * is stored; any later ones are skipped by the break.
     */
    private void setAnonymousCookie(Response response) {
        for (Header h : response.getHeaders()) {
            if (h.getName().toLowerCase().equals("set-cookie")) {
                preferenceService.setSessionCookie(h.getValue());
                break;
            }
        }
    }

    /**
     * Cached under "free_lessons" and passed through the recordings filter after the cache, like
     * getRecordings.
     */
    public Promise getFreeLessons() {
        return lessonCache.executeCached("free_lessons", new PromiseCache.Operation() {
            @Override
            public Promise run() {
                return getFreeLessonsUncached();
            }
        }).then(new Promise.Callback<List<Lesson>>() {
            @Override
            public Object run(List<Lesson> result) throws Throwable {
                return Lesson.filterRecordings(result);
            }
        });
    }


    /**
     * False for a null profile. A "free" membership may open only lessons whose access is "free"
     * or "sample", so a "premium" lesson gives false. Any other membership opens every lesson.
     */
    public boolean isAccessedLesson(Profile profile, Lesson lesson) {
        return profile != null
                && ((profile.getMembership().equals("free") && (lesson.getAccess().equals("free") || lesson.getAccess().equals("sample")))
                || !profile.getMembership().equals("free"));
    }

    private Promise getFreeLessonsUncached() {
        Promise.Deferred deferred = Promise.defer();
        backend.getFreeLessons(1, Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    private String getBaseUrl() {
        return preferenceService.getBackendUrl();
    }

    /**
     * Sets every lesson's flag, including false, so a lesson missing from the favorites loses an
     * old true. For example, lessons 1, 2 and 3 with favorites 2 and 9 end as false, true, false;
     * empty favorites clear all flags. The list is changed in place and also returned.
     */
    private List<Lesson> setFavorites(List<Lesson> lessons, List<Lesson> favorites) {
        Set<Long> favoriteIds = new HashSet<Long>();
        for (Lesson favorite: favorites) {
            favoriteIds.add(favorite.getId());
        }
        for (Lesson lesson: lessons) {
            lesson.setIsFavorite(favoriteIds.contains(lesson.getId()));
        }
        return lessons;
    }

    /**
     * EventBus delivers this on the main thread by its method name. Only Download jobs in the
     * "lessons" group are turned into lesson success, cancelled or error events, with every error
     * given Reason.Other.
     */
    public void onEventMainThread(DownloadEvent e) {
        // File ids are parsed back to long; statuses other than these three are ignored.
        if (e.getJob() == DownloadIntentService.Job.Download && e.getGroupId().equals(DOWNLOAD_GROUP)) {
            switch (e.getStatus()) {
                case Success:
                    EventBus.getDefault().post(new LessonDownloadSuccessEvent(Long.valueOf(e.getFileId())));
                    break;
                case Cancelled:
                    EventBus.getDefault().post(new LessonDownloadCancelledEvent(Long.valueOf(e.getFileId())));
                    break;
                case Error:
                    EventBus.getDefault().post(new LessonDownloadErrorEvent(Long.valueOf(e.getFileId()), LessonDownloadErrorEvent.Reason.Other));
                    break;
            }
        }
    }

    /**
     * Forwards progress for this group's Download jobs as a lesson progress event with the id
     * parsed back from the file id.
     */
    public void onEventMainThread(DownloadProgressEvent e) {
        if (e.getJob() == DownloadIntentService.Job.Download && e.getGroupId().equals(DOWNLOAD_GROUP)) {
            EventBus.getDefault().post(new LessonDownloadProgressEvent(Long.valueOf(e.getFileId()), e.getProgress()));
        }
    }

}
