/*
 * Main page that lists the lesson collections for the user's first lesson language, fetched again
 * on each resume and shown through a CollectionsAdapter. Tapping a collection pushes a
 * CollectionFragment and hands it that collection. Icon, title and layout are supplied to the
 * MainPageFragment base through the overrides at the end.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.CollectionsAdapter;
import com.lorbelix.lorbelix_android.models.LessonCollection;

import java.util.List;

/**
 * Main page of all lesson collections; a collection opens in a CollectionFragment.
 */
public class CollectionsMainFragment extends MainPageFragment {

    private CollectionsAdapter adapter;

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        // The adapter gets the activity's services, which it passes to every card it creates.
        adapter = new CollectionsAdapter(getActivity(), getServices(), new CollectionsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(LessonCollection item) {
                getServices().getFragmentService().pushFragment(CollectionFragment.class).setCollection(item);
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.collections_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The language is read from preferences each time, so a change made on another screen
        // shows on the next resume.
        getServices().getLessonService().getCollections(getCollectionLanguage())
                .then(new Promise.Callback<List<LessonCollection>>() {
                    @Override
                    public Object run(List<LessonCollection> collections) {
                        // A reply that arrives after the page has paused is dropped.
                        if (isResumed()) {
                            adapter.setList(collections);
                        }
                        return null;
                    }
                })
                .error(getServices().getErrorService().defaultErrorHandler());
    }

    /**
     * The first lesson language, or none (every collection) while all are chosen.
     */
    private String getCollectionLanguage() {
        List<String> lessonLanguages = getServices().getPreferenceService().getLessonLanguages();
        // For example, preferences of [de, en] ask only for de collections, while an empty list
        // passes null.
        return lessonLanguages.isEmpty() ? null : lessonLanguages.get(0);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.triangle_yoga;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.main_collections_title;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_collections;
    }
}
