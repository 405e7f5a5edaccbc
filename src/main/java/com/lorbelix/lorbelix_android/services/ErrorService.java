/*
 * Central error handling, callable directly or as a promise callback.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;

public interface ErrorService {
	void defaultErrorHandler(Object value);
	Promise.Callback<Object> defaultErrorHandler();
}
