/*
 * Declares profile fetching as a promise, cache clearing and reference release.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;

public interface ProfileService {
	Promise getProfile();
	void clearCache();
	void unbind();
}
