/*
 * Builds a single process-wide set of seven file-backed PromiseCaches, one for each model type.
 * Each cache lives in its own subdirectory of the given cache directory and takes its size limit
 * and expiry from integer resources. getInstance creates the set on its first call and returns the
 * same object on later calls. The getters only hand out the caches built by the constructor.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.res.Resources;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.History;
import com.lorbelix.lorbelix_android.models.Instructor;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonCategory;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.Recommendation;
import com.lorbelix.lorbelix_android.utils.OfflinePromiseCache;
import com.lorbelix.lorbelix_android.utils.PromiseCache;

import java.io.File;

public class CacheServiceImpl implements CacheService {
  /**
   * Set by the first getInstance call and kept for the life of the process.
   */
  private static CacheServiceImpl instance;

  private PromiseCache lessonCache;
  private PromiseCache collectionCache;
  private PromiseCache categoryCache;
  private PromiseCache recommendationCache;
  private PromiseCache historyCache;
  private PromiseCache instructorCache;
  private PromiseCache profileCache;

  /**
   * The arguments of any call after the first are ignored, so passing a different cacheDir later
   * has no effect on where data is stored.
   */
  public static CacheServiceImpl getInstance(File cacheDir, Resources resources) {
    if (CacheServiceImpl.instance != null) return CacheServiceImpl.instance;
    return CacheServiceImpl.instance = new CacheServiceImpl(cacheDir, resources);
  }

  /**
   * Each cache receives the model class it deserializes, its directory, a size limit in bytes and
   * an expiry in seconds. All seven caches share config_cache_expiry_seconds, so changing that
   * resource changes every expiry at once.
   */
  private CacheServiceImpl(File cacheDir, Resources resources) {
    this.lessonCache = new OfflinePromiseCache<>(Lesson.class, new File(cacheDir, "lessons"),
        resources.getInteger(R.integer.config_lesson_file_cache_size_bytes),
        resources.getInteger(R.integer.config_cache_expiry_seconds));
    this.collectionCache = new OfflinePromiseCache<>(LessonCollection.class, new File(cacheDir, "collections"),
        resources.getInteger(R.integer.config_collection_file_cache_size_bytes),
        resources.getInteger(R.integer.config_cache_expiry_seconds));
    this.categoryCache = new OfflinePromiseCache<>(LessonCategory.class, new File(cacheDir, "categories"),
        resources.getInteger(R.integer.config_category_file_cache_size_bytes),
        resources.getInteger(R.integer.config_cache_expiry_seconds));
    // The recommendation and history caches reuse the lesson size resource, so
    // config_lesson_file_cache_size_bytes sets the limit for three caches.
    this.recommendationCache = new OfflinePromiseCache<>(Recommendation.class, new File(cacheDir, "recommendation"),
        resources.getInteger(R.integer.config_lesson_file_cache_size_bytes),
        resources.getInteger(R.integer.config_cache_expiry_seconds));
    this.historyCache = new OfflinePromiseCache<>(History.class, new File(cacheDir, "history"),
        resources.getInteger(R.integer.config_lesson_file_cache_size_bytes),
        resources.getInteger(R.integer.config_cache_expiry_seconds));
    this.instructorCache = new OfflinePromiseCache<>(Instructor.class, new File(cacheDir, "instructor"),
        resources.getInteger(R.integer.config_instructor_file_cache_size_bytes),
        resources.getInteger(R.integer.config_cache_expiry_seconds));
    this.profileCache = new OfflinePromiseCache<>(Profile.class, new File(cacheDir, "profile"),
        resources.getInteger(R.integer.config_profile_file_cache_size_bytes),
        resources.getInteger(R.integer.config_cache_expiry_seconds));
  }

  @Override
  public PromiseCache getLessonCache() {
    return this.lessonCache;
  }

  @Override
  public PromiseCache getCollectionCache() {
    return this.collectionCache;
  }

  @Override
  public PromiseCache getCategoryCache() {
    return this.categoryCache;
  }

  @Override
  public PromiseCache getRecommendationCache() {
    return this.recommendationCache;
  }

  @Override
  public PromiseCache getHistoryCache() {
    return this.historyCache;
  }

  @Override
  public PromiseCache getInstructorCache() {
    return this.instructorCache;
  }

  @Override
  public PromiseCache getProfileCache() {
    return this.profileCache;
  }
}
