/*
 * Shows lessons as compact LessonCardView cards, each wrapped in a LinearLayout that shrinks while
 * pressed and forwards row clicks to a Listener. The adapter registers itself as every card's
 * listener. When a card reports a toggle that leaves its lesson unfavorited, the lesson is dropped
 * and the Listener gets the change and the new count. setLessons copies the given list and
 * triggers a full refresh. Listener calls happen only once setListener has supplied a non-null
 * listener.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.views.LessonCardView;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.LessonViewHolder>
        implements LessonCardView.Listener {

    private final Context context;

    private final Services services;

    private Listener listener;

    private ArrayList<Lesson> lessons = new ArrayList<>();


    public FavoritesAdapter(final Context context, final Services services) {
        this.context = context;
        this.services = services;

        // Stable ids let RecyclerView match rows by the lesson id from getItemId across full
        // rebinds, so ids should be unique within the list.
        setHasStableIds(true);
    }

    @Override
    public LessonViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LessonCardView cardView = new LessonCardView(context, null);

        // The wrapper is what gets scaled and clicked, and LessonViewHolder expects the card to be
        // its child at index 0.
        final LinearLayout container = new LinearLayout(context, null);
        cardView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        container.addView(cardView);

        container.setGravity(Gravity.CENTER_VERTICAL);
        // Returning false lets the event continue to the click listener below. The wrapper shrinks
        // to 90% on press and returns to 100% on release or cancel, each over 100 ms.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        container.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        container.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        break;
                }

                return false;
            }
        });
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads the lesson from the card at click time, so it reflects the card's
                    // latest bind, not the state at creation.
                    listener.lessonClicked(cardView.getLesson());
                }
            }
        });

        cardView.setMode(LessonCardView.Mode.Compact);
        cardView.setServices(services);
        // Makes favoriteToggled receive toggles from every card this adapter creates.
        cardView.setListener(this);

        return new LessonViewHolder(container);
    }

    @Override
    public void onBindViewHolder(final LessonViewHolder holder, int position) {
        final Lesson lesson = lessons.get(position);
        // Each bind sets the wrapper to fill the parent's width and wrap its height.
        final LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        holder.container.setLayoutParams(layoutParams);
        holder.cardView.setLesson(lesson);
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    @Override
    public long getItemId(int position) {
        return lessons.get(position).getId();
    }

    @Override
    public void favoriteToggled(Lesson lesson) {
        // Finds the row by comparing ids rather than by object equality; itemIndex stays -1 when
        // no id matches.
        int itemIndex = -1;
        for (int i = 0; i < lessons.size(); i++) {
            if (lessons.get(i).getId() == lesson.getId()) {
                itemIndex = i;
                break;
            }
        }

        if (itemIndex == -1) {
            // Lesson is not in the recycler view
            return;
        }

        // Only a toggle to unfavorited changes this list; a lesson that is still a favorite stays
        // in place.
        if (!lesson.isFavorite()) {
            // remove the lesson from adapter
            lessons.remove(lesson);
            // Uses the index found by the id search so only that row is animated out.
            notifyItemRemoved(itemIndex);

            if (listener != null) {
                listener.lessonsChanged();
                // The count is taken after removal, so with 5 lessons the listener receives 4.
                listener.updateTitleCounter(lessons.size());
            }
        }
    }

    public List<Lesson> getLessons() {
        // Returns the adapter's own list; changes made through it bypass the notify calls.
        return lessons;
    }

    public void setLessons(final List<Lesson> lessons) {
        // Copying means later changes to the caller's list do not reach the rows.
        this.lessons = new ArrayList<>(lessons);
        refresh();
    }

    private void refresh() {
        // Full rebind; the listener then gets the count before lessonsChanged, the reverse of the
        // order in favoriteToggled.
        notifyDataSetChanged();

        if (listener != null) {
            listener.updateTitleCounter(lessons.size());
            listener.lessonsChanged();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void lessonsChanged();
        void updateTitleCounter(int size);
        void lessonClicked(Lesson lesson);
    }

    static class LessonViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;

        public final LessonCardView cardView;

        public LessonViewHolder(final View container) {
            super(container);

            this.container = (LinearLayout) container;
            // Depends on onCreateViewHolder adding the card as the wrapper's first and only child.
            cardView = (LessonCardView) this.container.getChildAt(0);
        }
    }
}
