/*
 * Shows one lesson collection as a toolbar and card, followed by a list of its lessons that is
 * fetched again on each resume. The collection passed to setCollection is only a starting point:
 * its id and name set up the toolbar and card, and the lesson list comes from getCollection on the
 * lesson service. Tapping a lesson pushes its description page, and the join button hands the
 * lesson to LessonAttender. The collection survives recreation as JSON in the saved state.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.utils.LessonAttender;
import com.lorbelix.lorbelix_android.views.CollectionCardView;
import com.lorbelix.lorbelix_android.views.LessonListItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * One collection: its card and its lessons. setCollection must be called before the view is made.
 */
public class CollectionFragment extends BaseFragment {

    private static final String BUNDLE_KEY_COLLECTION = "collection";
    /**
     * Asks for every lesson of the collection.
     */
    private static final int ALL_LESSONS = 0;

    private LessonCollection collection;
    private LessonAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here because a recreated fragment is not given its collection again, and
            // configureView reads it right after.
            collection = Utils.fromJson(savedInstanceState.getString(BUNDLE_KEY_COLLECTION), LessonCollection.class);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_collection;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.collection_toolbar);
        // The toolbar title comes from the collection held when the view is built, not from the
        // fetched one.
        toolbar.setTitle(collection.getName());
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServices().getFragmentService().popFragment();
            }
        });

        CollectionCardView card = view.findViewById(R.id.collection_card);
        card.setServices(getServices());
        // The card shows the collection that was passed in; the fetched result updates only the
        // list below it.
        card.setCollection(collection);

        // Each row is drawn as a LessonListItemView.
        adapter = new LessonAdapter(getActivity(), getServices(), LessonListItemView.class);
        adapter.setEventListener(new LessonAdapter.EventListener() {
            @Override
            public void onLessonClicked(Lesson lesson) {
                // setLesson is called on the page that pushFragment returns, right after the push.
                getServices().getFragmentService().pushFragment(LessonDescriptionFragment.class).setLesson(lesson);
            }

            @Override
            public void onLessonJoinButtonClicked(Lesson lesson) {
                LessonAttender.attendLesson(getContext(), getServices(), lesson);
            }

            // The list is not swipeable.
            @Override
            public void onSwipeStarted() {
            }

            @Override
            public void onSwipeEnded() {
            }

            @Override
            public void onLessonSwiped(Lesson lesson) {
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.collection_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, so the list reflects the current content each time the screen
        // comes back.
        getServices().getLessonService().getCollection(collection.getId(), ALL_LESSONS)
                .then(new Promise.Callback<LessonCollection>() {
                    @Override
                    public Object run(LessonCollection result) {
                        // Each lesson becomes a plain item, and no separators are added.
                        List<ItemOrSeparator<Lesson>> items = new ArrayList<>();
                        for (Lesson lesson : result.getClasslist()) {
                            items.add(ItemOrSeparator.createItem(lesson));
                        }
                        // Skips the update if the screen paused before the reply arrived, so a
                        // hidden or torn-down list is not touched.
                        if (isResumed()) {
                            adapter.setItems(items);
                        }
                        return null;
                    }
                })
                .error(getServices().getErrorService().defaultErrorHandler());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the collection as it was set, not the fetched one, since the field is never
        // replaced by the result.
        outState.putString(BUNDLE_KEY_COLLECTION, Utils.toJson(collection));
    }

    public void setCollection(LessonCollection collection) {
        this.collection = collection;
    }
}
