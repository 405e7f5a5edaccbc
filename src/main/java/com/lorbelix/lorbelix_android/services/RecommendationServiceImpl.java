/*
 * Posts a recommendation request built from the user's preferences to the backend and returns the
 * result as a promise. getRecommendation runs this through the recommendation PromiseCache under
 * the key "recommendation", while getRecommendationUncached makes a new request on every call. The
 * active flag is a plain field.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.RecommendationPayload;
import com.lorbelix.lorbelix_android.utils.PromiseCache;

public class RecommendationServiceImpl implements RecommendationService {
	private final BackendService backend;
	private final PreferenceService preferenceService;
	private PromiseCache recommendationCache;

	/**
	 * Kept only in memory and never saved, so each new instance starts with false.
	 */
	private boolean active = false;

	public RecommendationServiceImpl(Context context, BackendService backend, PreferenceService preferenceService) {
		this.backend = backend;
		this.preferenceService = preferenceService;
		recommendationCache = CacheServiceImpl.getInstance(context.getCacheDir(), context.getResources()).getRecommendationCache();
	}

	@Override
	public boolean isRecommendationActive() {
		return active;
	}

	@Override
	public void setRecommendationActive(boolean active) {
		this.active = active;
	}

	public Promise getRecommendationUncached() {
		final Promise.Deferred deferred = Promise.defer();
		backend.postRecommendation(
			RecommendationPayload.create(preferenceService),
			Utils.promisifiedRetrofitCallback(deferred)
		);
		return deferred.promise;
	}

	@Override
	public Promise getRecommendation() {
		return recommendationCache.executeCached("recommendation", new PromiseCache.Operation() {
			@Override
			public Promise run() {
				return getRecommendationUncached();
			}
		});
	}

	@Override
	public void clearCache() {
		recommendationCache.clear();
	}

	@Override
	public void unbind() {
		// getRecommendation and clearCache dereference the cache, so they have to run before
		// unbind.
		recommendationCache = null;
	}
}
