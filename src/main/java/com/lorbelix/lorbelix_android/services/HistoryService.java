/*
 * Loads the user's lesson history, flattens it into one ordered list, and manages the cached copy
 * and its release.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.models.History;
import com.lorbelix.lorbelix_android.models.HistoryLesson;

import java.util.List;

public interface HistoryService {

	public Promise getHistory();

	public List<HistoryLesson> getHistoryLessonsList(History history) ;

	public void clearCache();

	void unbind();
}
