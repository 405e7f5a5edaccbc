/*
 * Exposes one PromiseCache for each kind of backend data, so each model type is cached apart from
 * the others.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.utils.PromiseCache;

public interface CacheService {
  PromiseCache getLessonCache();
  PromiseCache getCollectionCache();
  PromiseCache getCategoryCache();
  PromiseCache getRecommendationCache();
  PromiseCache getHistoryCache();
  PromiseCache getInstructorCache();
  PromiseCache getProfileCache();
}
