/*
 * Loads the favourite recordings together with the extra lessons (none here) on every resume and
 * on pull-to-refresh, merges them in that order and hands them to FavoritesAdapter. The adapter
 * answers through its listener: lessonsChanged shows or hides the empty state, updateTitleCounter
 * writes the count into the ancestor MainFragment's toolbar, and lessonClicked pushes the lesson
 * description screen. refresh uses adapter and swipeRefreshLayout, which configureView sets. The
 * theme supplies the empty icon, the count format and the page the browse button switches to.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.FavoritesAdapter;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Main page of the favourite recordings as lesson cards, with their count as the title. When it is
 * empty it offers the page its lessons come from.
 */
public class FavoritesFragment extends MainPageFragment {

    /**
     * Set in configureView and read by refresh; its item count decides whether emptyState shows.
     */
    private FavoritesAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyState;

    /**
     * refresh reads this promise's result as a List<Lesson>, the first entry of its Promise.all.
     */
    protected Promise getLessons() {
        return getServices().getLessonService().getFavoriteRecordings();
    }

    /**
     * Lessons listed after those of getLessons.
     */
    protected Promise getExtraLessons() {
        // An already resolved empty list, so nothing is appended after the favourites.
        return Promise.resolve(new ArrayList<Lesson>());
    }

    /**
     * configureView reads the theme for the empty icon, the count text format and the page the
     * browse button opens.
     */
    protected LessonTheme getTheme() {
        return LessonTheme.RECORDING_THEME;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        emptyState = view.findViewById(R.id.favorites_empty_state);
        ImageView emptyIcon = view.findViewById(R.id.favorites_empty_icon);
        emptyIcon.setImageResource(getTheme().getFavoriteIconLargeInactiveResId());
        // Switches the main screen to the theme's main page and selects its navigation item;
        // without a MainFragment ancestor the click does nothing.
        view.findViewById(R.id.favorites_browse_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragment mainFragment = getAncestorFragment(MainFragment.class);
                if (mainFragment != null) {
                    mainFragment.changePage(getTheme().getMainPage());
                    mainFragment.changeNavigationItem(getTheme().getMainPage().getMenuItemId());
                }
            }
        });

        adapter = new FavoritesAdapter(getActivity(), getServices());
        adapter.setListener(new FavoritesAdapter.Listener() {
            @Override
            public void lessonsChanged() {
                // Example: once the last favourite is gone the count is 0 and the empty state
                // shows; a single item hides it again.
                emptyState.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void updateTitleCounter(int size) {
                MainFragment mainFragment = getAncestorFragment(MainFragment.class);
                if (mainFragment != null) {
                    // String.format fills the theme's count format with size, so 3 favourites put
                    // 3 in the format's placeholder; without a MainFragment ancestor the title is
                    // left as it is.
                    mainFragment.setToolbarTitle(String.format(getString(getTheme().getFavoriteCountTextFormatResId()), size));
                }
            }

            @Override
            public void lessonClicked(Lesson lesson) {
                getServices().getFragmentService().pushFragment(LessonDescriptionFragment.class).setLesson(lesson);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.favorites_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = view.findViewById(R.id.favorites_swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.lorbelix_primary, R.color.lorbelix_primary_dark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The LessonService cache is cleared before refresh, so the reload starts without
                // it.
                getServices().getLessonService().clearCache();
                refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again each time the page comes back into view.
        refresh();
    }

    private void refresh() {
        // refresh reads index 0 of the combined result as the favourites and index 1 as the extra
        // lessons.
        Promise.all(getLessons(), getExtraLessons())
                .then(new Promise.Callback<List<List<Lesson>>>() {
                    @Override
                    public Object run(List<List<Lesson>> result) {
                        // A new list is built so the extra lessons are appended without changing
                        // the list the service returned.
                        List<Lesson> lessons = new ArrayList<>(result.get(0));
                        lessons.addAll(result.get(1));
                        // A result that arrives after the page is paused is dropped; the next
                        // onResume loads again.
                        if (isResumed()) {
                            adapter.setLessons(lessons);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        return null;
                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object error) {
                        // The error is reported whatever the page state; only resetting the
                        // spinner depends on being resumed.
                        getServices().getErrorService().defaultErrorHandler(error);
                        if (isResumed()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        return null;
                    }
                });
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_favorite_primary_24dp;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.main_favourites_title;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_favorites;
    }
}
