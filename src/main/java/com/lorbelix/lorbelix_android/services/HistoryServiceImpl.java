/*
 * Fetches lesson history from the backend through a shared PromiseCache and turns it into one list
 * of lessons. getHistory hands executeCached the backend call under the fixed key "history",
 * clearCache empties that cache, and unbind drops the reference.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.models.History;
import com.lorbelix.lorbelix_android.models.HistoryLesson;
import com.lorbelix.lorbelix_android.utils.PromiseCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryServiceImpl implements HistoryService {
	private final BackendService backend;
	private PromiseCache historyCache;

	public HistoryServiceImpl(Context context, BackendService backend) {
		this.backend = backend;
		this.historyCache = CacheServiceImpl.getInstance(context.getCacheDir(), context.getResources()).getHistoryCache();
	}

	public Promise getHistory() {
		return historyCache.executeCached("history", new PromiseCache.Operation() {
			@Override
			public Promise run() {
				return getHistoryUncached();
			}
		}).then(new Promise.Callback<History>() {
			@Override
			public Object run(History history) throws Throwable {
				return history;
			}
		});
	}

	private Promise getHistoryUncached() {
		Promise.Deferred deferred = Promise.defer();

		// The callback from Utils.promisifiedRetrofitCallback settles the deferred, so the promise
		// stays pending until the backend answers.
		backend.getHistory(Utils.promisifiedRetrofitCallback(deferred));

		return deferred.promise;
	}

	public List<HistoryLesson> getHistoryLessonsList(History history) {
		List<HistoryLesson> lessons = getCombinedLessonList(history);

		// Natural order then reversed gives descending order by HistoryLesson's compareTo, with
		// watched, attended and missed entries mixed.
		Collections.sort(lessons);
		Collections.reverse(lessons);

		return lessons;
	}

	private List<HistoryLesson> getCombinedLessonList(History history) {
		List<HistoryLesson> lessons = new ArrayList<>();
		lessons.addAll(history.getWatched());
		lessons.addAll(history.getAttended());
		lessons.addAll(history.getMissed());
		return lessons;
	}

	@Override
	public void clearCache() {
		historyCache.clear();
	}

	/**
	 * After unbind, getHistory and clearCache dereference a null cache, so this must be the last
	 * call.
	 */
	public void unbind() {
		historyCache = null;
	}
}
