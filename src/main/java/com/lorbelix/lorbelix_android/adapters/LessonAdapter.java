/*
 * Feeds a RecyclerView a list of lessons mixed with text separator rows, and lets lesson rows be
 * swiped left through the advrecyclerview legacy swipe interface. Lessons keep their own ids,
 * while separators get stable negative ids keyed by their text. updateLessonStates tracks which
 * lesson positions can be joined and which is the soonest upcoming lesson within a configured time
 * limit, and notifies only the rows whose state changed. Swipe progress is reported to the
 * EventListener as start and end events, and state updates pause while a row is being dragged. A
 * finished swipe reports the lesson only if the profile loaded at construction grants access;
 * otherwise it shows a membership message.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.LegacySwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.views.BaseView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.ViewHolder>
        implements LegacySwipeableItemAdapter<LessonAdapter.ViewHolder> {

    /**
     * Both sentinels are -1, which is never a valid adapter position, so they can be compared
     * against the position fields below.
     */
    private static final int NO_LESSON = -1;
    private static final int NOT_SWIPING = -1;
    private static final int VIEW_TYPE_LESSON = 0;
    private static final int VIEW_TYPE_SEPARATOR = 1;

    private final Context context;
    private final Services services;
    /**
     * Concrete row view class, created by reflection in onCreateViewHolder, so it needs a public
     * (Context, AttributeSet) constructor.
     */
    private final Class<? extends LessonListItemView> itemViewClass;

    /**
     * Stays null until the asynchronous profile load completes, and is passed as is to the lesson
     * access check in onSwipeItem.
     */
    private Profile profile;
    private EventListener eventListener;
    /**
     * Display order; every index stored in activeLessonIndices, firstInactiveLessonIndex and
     * swipingItemIndex is a position in this list.
     */
    private List<ItemOrSeparator<Lesson>> items = new ArrayList<>();
    /**
     * Maps separator text to its assigned id; it is never cleared, so an id stays tied to its text
     * for the adapter's lifetime.
     */
    private Map<String, Integer> separatorIdMap = new HashMap<>();
    /**
     * Separator ids count down from -2, below RecyclerView.NO_ID, one per distinct separator text,
     * so the same text keeps the same id across rebinds and no separator shares a lesson's id.
     */
    private int nextSeparatorId = -2;
    /**
     * Positions whose lesson reported canBeJoined at the last update, kept so the next update can
     * notify only rows that changed.
     */
    private Set<Integer> activeLessonIndices = new HashSet<>();
    /**
     * Position of the soonest future lesson that cannot be joined yet but starts within the time
     * limit; its row is bound with isFirstInactiveLesson set.
     */
    private int firstInactiveLessonIndex = NO_LESSON;
    /**
     * Position currently dragged past the small threshold in onSetSwipeBackground, or NOT_SWIPING.
     */
    private int swipingItemIndex = NOT_SWIPING;

    public LessonAdapter(Context context, Services services, Class<? extends LessonListItemView> itemViewClass) {
        this.context = context;
        this.services = services;
        this.itemViewClass = itemViewClass;
        // Stable ids depend on getItemId returning the same value for the same row, which the
        // lesson id and the per-text separator map provide.
        setHasStableIds(true);
        getProfile();
    }

    /**
     * Loads the profile asynchronously; a null result keeps the current value and failures go to
     * the shared default error handler.
     */
    private void getProfile() {
        services.getProfileService().getProfile()
                .then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(Profile profile) throws Throwable {
                        if (profile != null) {
                            LessonAdapter.this.profile = profile;
                        }
                        return null;
                    }
                })
                .error(services.getErrorService().defaultErrorHandler());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // A separator gets its id the first time it is asked for. For example, texts A, B, A give
        // -2, -3, -2.
        ItemOrSeparator<Lesson> item = items.get(position);
        if (item.isSeparator()) {
            Integer id = separatorIdMap.get(item.getSeparatorText());
            if (id == null) {
                id = nextSeparatorId--;
                separatorIdMap.put(item.getSeparatorText(), id);
            }
            return id;

        } else {
            return item.getItem().getId();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).isSeparator()) {
            return VIEW_TYPE_SEPARATOR;
        } else {
            return VIEW_TYPE_LESSON;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_TYPE_LESSON) {
            LessonListItemView item;
            try {
                // getConstructor only finds public constructors; any reflection failure is
                // rethrown unchecked and aborts view creation.
                item = itemViewClass.getConstructor(Context.class, AttributeSet.class)
                        .newInstance(context, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // RecyclerView rows need RecyclerView.LayoutParams; the row fills the width and wraps
            // its height.
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setServices(services);
            // The wrapper reads eventListener at click time, so a listener set after rows exist
            // still receives clicks, and clicks are dropped while it is null.
            item.setEventListener(new LessonEventListener() {
                @Override
                public void onLessonClicked(Lesson lesson) {
                    if (eventListener != null) {
                        eventListener.onLessonClicked(lesson);
                    }
                }

                @Override
                public void onLessonJoinButtonClicked(Lesson lesson) {
                    if (eventListener != null) {
                        eventListener.onLessonJoinButtonClicked(lesson);
                    }
                }
            });
            return new LessonViewHolder(item);

        } else {
            View view = inflater.inflate(R.layout.list_item_lesson_separator, parent, false);
            return new SeparatorViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ItemOrSeparator<Lesson> item = items.get(position);
        int itemViewType = getItemViewType(position);

        if (itemViewType == VIEW_TYPE_SEPARATOR) {

            SeparatorViewHolder holder = (SeparatorViewHolder)viewHolder;
            holder.text.setText(item.getSeparatorText());

            // Only the separator in the first row hides its divider, however often it is bound:
            if (position == 0) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

        } else {

            LessonViewHolder holder = (LessonViewHolder)viewHolder;
            Lesson lesson = item.getItem();
            // Compares against the index computed in updateLessonStates, whose notifyItemChanged
            // calls trigger the rebind that refreshes this flag.
            boolean isFirstInactiveLesson = (position == firstInactiveLessonIndex);
            holder.view.bind(lesson, isFirstInactiveLesson);
        }
    }

    /**
     * Swipes the inner container supplied by the row view rather than the whole row.
     */
    private static class LessonViewHolder extends ViewHolder {

        public final LessonListItemView view;

        public LessonViewHolder(LessonListItemView view) {
            super(view);
            this.view = view;
        }

        @Override
        public View getSwipeableContainerView() {
            return view.getSwipeableContainerView();
        }
    }

    /**
     * Separator rows return a container here only because the base holder requires one;
     * onGetSwipeReactionType never lets them swipe.
     */
    private static class SeparatorViewHolder extends ViewHolder {

        public final View container;
        public final TextView text;
        public final View divider;

        public SeparatorViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.list_item_lesson_separator_container);
            text = (TextView)view.findViewById(R.id.list_item_lesson_separator_text);
            divider = view.findViewById(R.id.list_item_lesson_separator_divider);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }

    /**
     * Common base so both row kinds satisfy the swipe library's holder type, which needs a
     * swipeable container view.
     */
    public abstract static class ViewHolder extends AbstractSwipeableItemViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Separators never swipe; lessons may swipe left only when their view reports swipe as
     * enabled.
     */
    @Override
    public int onGetSwipeReactionType(ViewHolder holder, int position, int x, int y) {
        int itemViewType = getItemViewType(position);
        if (itemViewType == VIEW_TYPE_SEPARATOR) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;

        } else {
            if (((LessonViewHolder) holder).view.isSwipeEnabled()) {
                return SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT;
            } else {
                return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
            }
        }
    }

    /**
     * Runs as the swipe is drawn, pushing the 0 to 1 swipe fraction to the row view and tracking
     * which row is being dragged.
     */
    @Override
    public void onSetSwipeBackground(ViewHolder holder, int position, int type) {
        if (getItem(position).isSeparator()) {
            return;
        }
        LessonViewHolder lessonHolder = (LessonViewHolder)holder;
        float swipePosition = swipePosition(lessonHolder);
        lessonHolder.view.setSwipePosition(swipePosition);

        // A fraction of 0.01 or less counts as at rest, so tiny movements neither start a swipe
        // nor block state updates.
        int swipingItemIndex = Math.abs(swipePosition) > 0.01 ? position : NOT_SWIPING;
        // The listener hears only changes: onSwipeStarted when dragging begins and onSwipeEnded
        // when the row returns to rest, not one event per frame.
        if (this.swipingItemIndex != swipingItemIndex) {
            if (eventListener != null) {
                if (swipingItemIndex != NOT_SWIPING) {
                    eventListener.onSwipeStarted();
                } else {
                    eventListener.onSwipeEnded();
                }
            }
        }
        this.swipingItemIndex = swipingItemIndex;
    }

    /**
     * Acts only when the row was dragged to the full fraction, and always returns the default
     * after-swipe reaction.
     */
    @Override
    public int onSwipeItem(ViewHolder holder, int position, int result) {
        if (getItem(position).isSeparator()) {
            return SwipeableItemConstants.AFTER_SWIPE_REACTION_DEFAULT;
        }
        float swipePosition = swipePosition(holder);
        // swipePosition reaches 1 at 40% of the width. For example, with a 1000 px container a
        // translation of -450 gives 1.125, clamped to 1, so it acts; -300 gives 0.75, so nothing
        // happens.
        if (swipePosition >= 1 && eventListener != null) {
            // The access check receives profile even while it is still null because the load has
            // not finished.
            if (services.getLessonService().isAccessedLesson(profile, getItem(position).getItem())) {
                eventListener.onLessonSwiped(getItem(position).getItem());

            } else {
                // Recordings get the favourite-locked message and other lessons the booking-locked
                // message.
                if (getItem(position).getItem().isRecording()) {
                    services.getMessageService().showLockedByMembershipMessage(
                            R.string.free_membership_dialog_title,
                            R.string.free_membership_dialog_favourite_message);
                } else {
                    services.getMessageService().showLockedByMembershipMessage(
                            R.string.free_membership_dialog_title,
                            R.string.free_membership_dialog_booking_message);
                }
            }
        }
        return SwipeableItemConstants.AFTER_SWIPE_REACTION_DEFAULT;
    }

    @Override
    public void onPerformAfterSwipeReaction(ViewHolder viewHolder, int position, int result, int reaction) {
        // Intentionally empty
    }

    /**
     * Returns how far the container is translated in either direction, scaled so that 40% of its
     * measured width maps to 1, clamped to the range 0 to 1.
     */
    private float swipePosition(ViewHolder holder) {
        View swipeableContainer = holder.getSwipeableContainerView();
        float totalWidth = swipeableContainer.getMeasuredWidth();
        // Before the container is measured its width is 0, so this returns 0 instead of dividing
        // by zero.
        if (totalWidth == 0) {
            return 0;
        }

        float translation = ViewCompat.getTranslationX(holder.getSwipeableContainerView());
        float position = Math.abs(translation) / totalWidth / 0.4f;
        position = Math.max(position, 0);
        position = Math.min(position, 1);
        return position;
    }

    /**
     * Resetting clears indices that referred to the old list before states are computed against
     * the new one.
     */
    public void setItems(List<ItemOrSeparator<Lesson>> items) {
        this.items = items;
        notifyDataSetChanged();
        updateLessonStates(true);
    }

    /**
     * With reset true, the old state is dropped first; without it, the previous state is diffed so
     * only rows that changed are notified.
     */
    private void updateLessonStates(boolean reset) {
        if (reset) {
            activeLessonIndices.clear();
            firstInactiveLessonIndex = NO_LESSON;
        }

        // If the user is swiping a lesson away we don't change the state of any lessons.
        if (swipingItemIndex != NOT_SWIPING) {
            return;
        }

        // The resource value is in seconds and start times are in milliseconds, hence the
        // multiplication by 1000.
        int timeLimit = context.getResources().getInteger(R.integer.config_first_inactive_lesson_time_limit_seconds) * 1000;
        int newFirstInactiveLessonIndex = NO_LESSON;
        long now = new Date().getTime();
        long delta;
        long minDelta = Long.MAX_VALUE;

        Set<Integer> newActiveLessonIndices = new HashSet<>();

        // First, look for any lessons that can be joined:
        for (int index = 0; index < items.size(); index++) {
            ItemOrSeparator<Lesson> item = items.get(index);
            if (item.isSeparator()) {
                continue;
            }

            Lesson lesson = item.getItem();
            delta = lesson.getStartTime().getTime() - now;
            if (lesson.canBeJoined(context)) {
                // We check if activeLessonIndices contains the index here and then use the result
                // below to avoid notifying changes for lessons that were active and are still active.
                if (!activeLessonIndices.contains(index)) {
                    notifyItemChanged(index);
                }
                newActiveLessonIndices.add(index);

            } else {
                // Example: with a 600000 ms limit, non-joinable lessons starting in 300000 and
                // 120000 ms leave the second as the choice, while one starting in 900000 ms is
                // never chosen. Strict comparisons keep the earlier index on a tie.
                if (delta > 0 && delta < minDelta) {
                    // This lesson is in the future but still too soon to join. It might be the first
                    // one so save its index for later and keep searching for anything than is sooner:
                    if (delta < timeLimit) {
                        newFirstInactiveLessonIndex = index;
                        minDelta = delta;
                    }
                }
            }
        }

        // Notify changes to any lesson that was active but no longer is:
        for (Integer index : activeLessonIndices) {
            if (!newActiveLessonIndices.contains(index)) {
                notifyItemChanged(index);
            }
        }

        // Notify the previous lesson that was inactive (if there was one):
        if (firstInactiveLessonIndex != NO_LESSON) {
            // The old and new first-inactive rows are both notified, even when they are the same
            // row, so each rebinds with the current flag.
            notifyItemChanged(firstInactiveLessonIndex);
        }

        // Notify the new lesson that is inactive (if there is one):
        if (newFirstInactiveLessonIndex != NO_LESSON) {
            notifyItemChanged(newFirstInactiveLessonIndex);
        }

        // Committed only after all notifications, because the loops above compare the old state
        // against the new one.
        activeLessonIndices = newActiveLessonIndices;
        firstInactiveLessonIndex = newFirstInactiveLessonIndex;
    }

    /**
     * Incremental refresh; it does nothing while a row is being swiped.
     */
    public void updateLessonStates() {
        updateLessonStates(false);
    }

    /**
     * Same count as getItemCount, for callers outside RecyclerView.
     */
    public int getCount() {
        return items.size();
    }

    public ItemOrSeparator<Lesson> getItem(int position) {
        return items.get(position);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Base class for lesson rows. Subclasses supply binding and swipe visuals and need a public
     * (Context, AttributeSet) constructor for reflective creation.
     */
    public abstract static class LessonListItemView extends BaseView {

        private LessonEventListener eventListener;
        private Services services;

        public LessonListItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public abstract boolean isSwipeEnabled();

        public abstract void setSwipePosition(float position);

        public abstract View getSwipeableContainerView();

        public void setServices(Services services) {
            this.services = services;
        }

        protected Services getServices() {
            return services;
        }

        public void setEventListener(LessonEventListener eventListener) {
            this.eventListener = eventListener;
        }

        protected LessonEventListener getEventListener() {
            return eventListener;
        }

        public abstract void bind(Lesson lesson, boolean isFirstInactiveLesson);

        public abstract void showRecommendationTimeDate(boolean show);
    }

    /**
     * Row-level events, which the adapter forwards from every lesson view to its own
     * EventListener.
     */
    public interface LessonEventListener {
        void onLessonClicked(Lesson lesson);
        void onLessonJoinButtonClicked(Lesson lesson);
    }

    /**
     * Adds swipe events to the row events: drag start and end, and a completed swipe on an
     * accessible lesson.
     */
    public interface EventListener extends LessonEventListener {
        void onSwipeStarted();
        void onSwipeEnded();
        void onLessonSwiped(Lesson lesson);
    }
}
