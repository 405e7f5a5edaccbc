/*
 * Fetches lessons through the subclass's getLessons, keeps the unfiltered list, and in showLessons
 * runs it through the filter in use (the one given by setFilter, or else FilterService's shared
 * one), adding day separators for live lessons before handing the items to LessonAdapter. onResume
 * reloads and starts a timer that updates the lesson states every ten seconds; onPause stops it.
 * The fragment is registered with EventBus from onCreate to onDestroy, and while resumed with no
 * filter of its own it answers the filter screen with result counts and commits its filter to
 * FilterService. For free members a horizontal row of free lessons is loaded after the profile.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.lorbelix.lorbelix_android.LessonFilter;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.adapters.FreeLessonsAdapter;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;
import com.lorbelix.lorbelix_android.events.LessonFilterChangedEvent;
import com.lorbelix.lorbelix_android.events.LessonFilterChangesCommitEvent;
import com.lorbelix.lorbelix_android.events.LessonFilterResultCountEvent;
import com.lorbelix.lorbelix_android.events.LessonLanguagesChangedEvent;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.utils.LessonAttender;
import com.lorbelix.lorbelix_android.utils.WeakRunnable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * A filtered lesson list with pull to refresh, swipe to favourite or book, and for free members a
 * row of free lessons above it. Without a filter given through setFilter, the list uses the
 * filter shared through FilterService and offers LessonFilterFragment to change it.
 */
public abstract class LessonsFragment extends BaseFragment {

    /**
     * Key under which onSaveInstanceState keeps a filter given by setFilter, as JSON.
     */
    private static final String BUNDLE_KEY_FILTER = "filter";
    /**
     * DateUtils.SECOND_IN_MILLIS is 1000, so the interval is 10000 ms.
     */
    private static final int UPDATE_INTERVAL = (int) DateUtils.SECOND_IN_MILLIS * 10;

    /**
     * Row view class that LessonAdapter creates for each lesson.
     */
    private final Class<? extends LessonAdapter.LessonListItemView> itemViewClass;
    private final boolean liveLessons;
    private final boolean showFreeLessons;
    /**
     * Given a Handler of the main looper; started in onResume and stopped in onPause.
     */
    private final WeakRunnable<LessonsFragment> lessonStateUpdater = new LessonStateUpdater(this, new Handler(Looper.getMainLooper()));

    /**
     * Null means the shared filter applies; it also decides whether the filter button shows and
     * whether filter events are answered.
     */
    private LessonFilter filter;
    /**
     * Unfiltered result of the last successful load; it starts empty, so the first refresh shows
     * the spinner.
     */
    private List<Lesson> lessons = new ArrayList<>();
    private LessonAdapter adapter;
    private FreeLessonsAdapter freeLessonsAdapter;
    private RecyclerView freeLessonsList;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * @param liveLessons     the list holds live lessons: they are grouped under a separator per day
     *                        and the filter offers no free-lessons choice
     * @param showFreeLessons free members get the lessons of getFreeLessons above the list
     */
    protected LessonsFragment(Class<? extends LessonAdapter.LessonListItemView> itemViewClass, boolean liveLessons, boolean showFreeLessons) {
        this.itemViewClass = itemViewClass;
        this.liveLessons = liveLessons;
        this.showFreeLessons = showFreeLessons;
    }

    /**
     * refresh reads the promise's result as a List<Lesson>.
     */
    protected abstract Promise getLessons();

    /**
     * Only asked for when showFreeLessons is set and the profile's membership is "free".
     */
    protected Promise getFreeLessons() {
        return Promise.resolve(new ArrayList<Lesson>());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A filter already given by setFilter before onCreate is kept instead of the saved one.
        if (savedInstanceState != null && filter == null) {
            filter = Utils.fromJson(savedInstanceState.getString(BUNDLE_KEY_FILTER), LessonFilter.class);
        }
        // Registered for the fragment's whole life, not only while resumed; each onEvent checks
        // isResumed itself.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_lessons;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        adapter = new LessonAdapter(getActivity(), getServices(), itemViewClass);
        adapter.setEventListener(new LessonAdapter.EventListener() {
            @Override
            public void onLessonClicked(Lesson lesson) {
                openLesson(lesson);
            }

            @Override
            public void onLessonJoinButtonClicked(Lesson lesson) {
                LessonAttender.attendLesson(getContext(), getServices(), lesson);
            }

            @Override
            public void onSwipeStarted() {
                // Pull to refresh is off while a row is being swiped, so the two gestures do not
                // compete.
                swipeRefreshLayout.setEnabled(false);
            }

            @Override
            public void onSwipeEnded() {
                swipeRefreshLayout.setEnabled(true);
            }

            @Override
            public void onLessonSwiped(Lesson lesson) {
                // A swipe toggles the favourite flag; rows redraw only after the service succeeds,
                // and failures go to the default handler.
                getServices().getLessonService().setFavorite(lesson, !lesson.isFavorite())
                        .then(new Promise.Callback<Object>() {
                            @Override
                            public Object run(Object result) {
                                adapter.notifyDataSetChanged();
                                return null;
                            }
                        })
                        .error(getServices().getErrorService().defaultErrorHandler());
            }
        });

        RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();
        RecyclerView recyclerView = view.findViewById(R.id.lessons_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is wrapped so RecyclerViewSwipeManager can handle row swipes;
        // attachRecyclerView then hooks the manager to this list.
        recyclerView.setAdapter(swipeManager.createWrappedAdapter(adapter));
        swipeManager.attachRecyclerView(recyclerView);

        swipeRefreshLayout = view.findViewById(R.id.lessons_swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.lorbelix_primary, R.color.lorbelix_primary_dark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getServices().getLessonService().clearCache();
                refresh();
            }
        });

        View filterButton = view.findViewById(R.id.lessons_filter_button);
        // The button shows only when the shared filter applies; a filter given by a hosting screen
        // cannot be edited here.
        filterButton.setVisibility(filter == null ? View.VISIBLE : View.GONE);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modal starts from the filter in use and is told whether it edits a live
                // lesson filter.
                getServices().getFragmentService().pushModalFragment(LessonFilterFragment.class)
                        .setFilter(getFilter())
                        .setLiveLessonFilter(liveLessons);
            }
        });

        // Starts empty; refresh fills it and shows the row only when free lessons arrive.
        freeLessonsAdapter = new FreeLessonsAdapter(getActivity(), getServices(), new ArrayList<Lesson>(),
                new FreeLessonsAdapter.OnFreeLessonClickListener() {
                    @Override
                    public void onFreeLessonClick(Lesson lesson) {
                        openLesson(lesson);
                    }
                });
        freeLessonsList = view.findViewById(R.id.lessons_free_lessons_list);
        // Horizontal, so the free lessons form a row above the vertical list.
        freeLessonsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        freeLessonsList.setAdapter(freeLessonsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // Keeps the join buttons and the countdown in step with the time.
        lessonStateUpdater.start();
        // The tracking event follows the kind of list.
        if (liveLessons) {
            getServices().getTrackingService().trackListLiveClasses();
        } else {
            getServices().getTrackingService().trackListRecordings();
        }
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause, so no state update runs while the fragment is paused.
        lessonStateUpdater.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a filter of its own is saved; the shared filter is kept by FilterService.
        if (filter != null) {
            outState.putString(BUNDLE_KEY_FILTER, Utils.toJson(filter));
        }
    }

    /**
     * The filter of a hosting screen, which replaces the shared one and hides the filter button.
     */
    public void setFilter(LessonFilter filter) {
        this.filter = filter;
        // Before configureView the adapter is null and the new filter applies on the next
        // showLessons; once the view exists the list is filtered again at once.
        if (adapter != null) {
            showLessons();
        }
    }

    private LessonFilter getFilter() {
        // The shared filter is looked up on every call, so a change to it applies on the next
        // showLessons.
        return filter != null ? filter : getServices().getFilterService().getSharedFilter();
    }

    private void refresh() {
        // The spinner is forced on only while no lessons are held, such as on the first load or
        // after an empty result; otherwise the held list stays in view during the reload unless
        // the user pulled.
        if (lessons.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        getLessons()
                .then(new Promise.Callback<List<Lesson>>() {
                    @Override
                    public Object run(List<Lesson> result) {
                        // Kept unfiltered; showLessons applies the filter each time it runs.
                        lessons = result;
                        // A result that arrives after the screen has gone is shown on the next
                        // resume, which loads again.
                        if (isResumed()) {
                            showLessons();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        return null;
                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object error) {
                        getServices().getErrorService().defaultErrorHandler(error);
                        if (isResumed()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        return null;
                    }
                });

        // Free lessons load alongside the main list; their errors go only to the default handler
        // and do not touch the spinner.
        if (showFreeLessons) {
            getServices().getProfileService().getProfile()
                    .then(new Promise.Callback<Profile>() {
                        @Override
                        public Object run(Profile profile) {
                            // Returning getFreeLessons' promise hands its list to the next
                            // callback; other memberships and a null profile give an empty list,
                            // which hides the row.
                            if (profile != null && "free".equals(profile.getMembership())) {
                                return getFreeLessons();
                            }
                            return new ArrayList<Lesson>();
                        }
                    })
                    .then(new Promise.Callback<List<Lesson>>() {
                        @Override
                        public Object run(List<Lesson> freeLessons) {
                            if (isResumed()) {
                                freeLessonsAdapter.setItems(freeLessons);
                                // Example: a member who is not free gets an empty list, so the row
                                // is hidden.
                                freeLessonsList.setVisibility(freeLessons.isEmpty() ? View.GONE : View.VISIBLE);
                            }
                            return null;
                        }
                    })
                    .error(getServices().getErrorService().defaultErrorHandler());
        }
    }

    private void showLessons() {
        // A separator goes in whenever a live lesson's day text differs from the one before;
        // example: two lessons today and one on a later date give [Today, L1, L2, that date, L3].
        List<ItemOrSeparator<Lesson>> items = new ArrayList<>();
        String day = null;
        for (Lesson lesson : getFilter().filter(lessons, getServices())) {
            if (liveLessons && !dayText(lesson).equals(day)) {
                day = dayText(lesson);
                items.add(ItemOrSeparator.createSeparator(day));
            }
            items.add(ItemOrSeparator.createItem(lesson));
        }
        adapter.setItems(items);
    }

    private String dayText(Lesson lesson) {
        // Lessons of today share the "today" text; other days use the locale's medium date format,
        // so lessons on the same date get equal text.
        if (DateUtils.isToday(lesson.getStartTime().getTime())) {
            return getString(R.string.lessons_separator_today);
        }
        return DateFormat.getMediumDateFormat(getContext()).format(lesson.getStartTime());
    }

    private void openLesson(Lesson lesson) {
        getServices().getFragmentService().pushFragment(LessonDescriptionFragment.class).setLesson(lesson);
    }

    /**
     * Only the shown list of the shared filter answers the filter screen, which is open over it.
     */
    private boolean isEditingSharedFilter() {
        return filter == null && isResumed();
    }

    public void onEvent(LessonFilterChangedEvent event) {
        if (isEditingSharedFilter()) {
            // Counts what the filter being edited would keep from the held lessons, without
            // changing the shown list or the shared filter.
            EventBus.getDefault().post(new LessonFilterResultCountEvent(event.getFilter().filter(lessons, getServices()).size()));
        }
    }

    public void onEvent(LessonFilterChangesCommitEvent event) {
        if (isEditingSharedFilter()) {
            // The committed filter is stored before showLessons, since showLessons reads it back
            // through getFilter.
            getServices().getFilterService().setSharedFilter(event.getFilter());
            showLessons();
        }
    }

    /**
     * The shown list keeps to newly chosen lesson languages; the others filter again on resume.
     */
    public void onEvent(LessonLanguagesChangedEvent event) {
        if (isResumed()) {
            showLessons();
        }
    }

    private static class LessonStateUpdater extends WeakRunnable<LessonsFragment> {
        public LessonStateUpdater(LessonsFragment owner, Handler handler) {
            // The base class is given the handler and UPDATE_INTERVAL to run the update at that
            // interval.
            super(owner, handler, UPDATE_INTERVAL);
        }

        @Override
        protected void run(LessonsFragment owner) {
            // Uses the adapter that configureView set.
            owner.adapter.updateLessonStates();
        }
    }
}
