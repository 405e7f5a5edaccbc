/*
 * Shows the user's lesson history in a pull-to-refresh list and reloads it each time the fragment
 * resumes. refresh keeps one in-flight history request in runningRequest and shares it between
 * callers, so a resume and a swipe at the same time do not start two loads. When the request
 * settles, the adapter, swipe spinner and loading indicator are touched only if the fragment is
 * still resumed. Tapping a lesson pushes its description screen.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.HistoryAdapter;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.models.History;
import com.lorbelix.lorbelix_android.models.HistoryLesson;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends MainPageFragment {

	private SwipeRefreshLayout swipeRefreshLayout;
	private HistoryAdapter adapter;
	private Promise runningRequest;
	private View loadingIndicator;

	@Override
	protected void configureView(View v, Bundle savedInstanceState) {
		super.configureView(v, savedInstanceState);

		final TextView emptyStateText = v.findViewById(R.id.history_empty_list_text);

		loadingIndicator = v.findViewById(R.id.history_loading_indicator);

		adapter = new HistoryAdapter(getActivity(), getServices());
		// Starting with an empty list keeps getItemCount at 0, which refresh uses to decide
		// whether to show the centre loading indicator.
		adapter.setLessons(new ArrayList<HistoryLesson>());
		adapter.setListener(new HistoryAdapter.HistoryListener() {
			@Override
			public void onLessonClick(HistoryLesson historyLesson) {
				getServices().getFragmentService().pushFragment(LessonDescriptionFragment.class)
					.setLesson(historyLesson);
			}

			@Override
			public void onLessonListEmpty(boolean empty) {
				emptyStateText.setVisibility(empty ? View.VISIBLE : View.GONE);
			}
		});
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		RecyclerView recyclerView = v.findViewById(R.id.history_recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		swipeRefreshLayout = v.findViewById(R.id.history_swipe_layout);
		swipeRefreshLayout.setColorSchemeResources(
			R.color.lorbelix_primary,
			R.color.lorbelix_primary_dark
		);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The history service cache is cleared before refresh, so a pull starts from an
				// empty cache rather than the history already held.
				getServices().getHistoryService().clearCache();
				refresh();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	protected Promise refresh() {
		// A new request starts only when none is pending; otherwise the callbacks below attach to
		// the one already running.
		if (runningRequest == null) {
			runningRequest = getHistory();
		}
		// The centre indicator appears only for an empty list outside a swipe, so the swipe
		// spinner is never joined by a second indicator.
		if (adapter == null || (adapter.getItemCount() == 0 && !swipeRefreshLayout.isRefreshing())) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}

		return runningRequest
			.then(new Promise.Callback<History>() {
				@Override
				public Object run(History history) {
					// Cleared before the resumed check, so the next refresh can start a new
					// request even if this result reached a paused fragment.
					runningRequest = null;

					List<HistoryLesson> lessons = getServices().getHistoryService()
						.getHistoryLessonsList(history);

					if (isResumed()) {
						adapter.setLessons(lessons);
						adapter.notifyDataSetChanged();
						swipeRefreshLayout.setRefreshing(false);
						loadingIndicator.setVisibility(View.GONE);
					}
					return null;
				}
			})
			.error(new Promise.Callback<NetworkError>() {
				@Override
				public Object run(NetworkError networkError) {
					runningRequest = null;
					getServices().getErrorService().defaultErrorHandler(networkError);
					if (isResumed()) {
						swipeRefreshLayout.setRefreshing(false);
						loadingIndicator.setVisibility(View.GONE);
					}
					// Rethrowing keeps the promise returned by refresh failed for anything chained
					// on it.
					throw networkError;
				}
			});
	}

	/**
	 * Protected, so a subclass can supply another source of History.
	 */
	protected Promise getHistory() {
		return getServices().getHistoryService().getHistory();
	}

	@Override
	protected int getIconResId() {
		return R.drawable.ic_history_black_24dp;
	}

	@Override
	protected int getTitleTextResId() {
		return R.string.main_history_title;
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_history;
	}
}
