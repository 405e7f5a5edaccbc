/*
 * Keeps the shared lesson filter in memory and stores it as JSON in a Bundle, so
 * onSaveInstanceState followed by onCreate with that bundle restores it.
 */
package com.lorbelix.lorbelix_android.services;

import android.os.Bundle;

import com.lorbelix.lorbelix_android.LessonFilter;
import com.lorbelix.lorbelix_android.Utils;

public class FilterServiceImpl implements FilterService {
	private static final String BUNDLE_KEY_SHARED_FILTER = "sharedFilter";

	private LessonFilter sharedFilter = new LessonFilter();

	@Override
	public LessonFilter getSharedFilter() {
		return sharedFilter;
	}

	@Override
	public void setSharedFilter(LessonFilter sharedFilter) {
		this.sharedFilter = sharedFilter;
	}

	public void onCreate(Bundle savedInstanceState) {
		// With no bundle, or a stored value that parses to null, the default filter from the field
		// initializer stays.
		if (savedInstanceState != null) {
			LessonFilter savedFilter = Utils.fromJson(savedInstanceState.getString(BUNDLE_KEY_SHARED_FILTER), LessonFilter.class);

			if (savedFilter != null) {
				sharedFilter = savedFilter;
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_KEY_SHARED_FILTER, Utils.toJson(sharedFilter));
	}
}
