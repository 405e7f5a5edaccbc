/*
 * Declares an active flag, promised recommendation fetching, cache clearing and release.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;

public interface RecommendationService {
	boolean isRecommendationActive();
	void setRecommendationActive(boolean isActive);
	Promise getRecommendation();
	void clearCache();
	void unbind();
}
