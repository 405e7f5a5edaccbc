/*
 * Holds one lesson filter shared across screens, with getter and setter.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.LessonFilter;

public interface FilterService {
	LessonFilter getSharedFilter();

	void setSharedFilter(LessonFilter sharedFilter);
}
