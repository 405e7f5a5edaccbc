/*
 * Binds lessons to FreeLessonCardView rows and hands the tapped row's lesson to the listener
 * passed to the constructor. The list is kept by reference, and setItems swaps it and rebinds
 * every row.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.views.FreeLessonCardView;

import java.util.List;

public class FreeLessonsAdapter extends RecyclerView.Adapter<FreeLessonsAdapter.ViewHolder>{
    private Context context;
    private Services services;
    private List<Lesson> list;
    private OnFreeLessonClickListener listener;

    public FreeLessonsAdapter(Context context, Services services, List<Lesson> list, OnFreeLessonClickListener listener) {
        this.context = context;
        this.services = services;
        this.list = list;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new FreeLessonCardView(context));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
            // The setters chain, so the same card receives both the lesson and the lesson service
            // from Services.
            holder.card.setLesson(list.get(position)).setLessonService(services.getLessonService());
            // A new click listener is set on each bind. It reads the position with
            // getAdapterPosition at click time, so it picks the row's current entry. The listener
            // is called without a null check, so a non-null one must be given to the constructor.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFreeLessonClick(list.get(holder.getAdapterPosition()));
                }
            });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setItems(List<Lesson> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public interface OnFreeLessonClickListener {
        void onFreeLessonClick(Lesson lesson);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        FreeLessonCardView card;
        public ViewHolder(FreeLessonCardView card) {
            super(card);
            this.card = card;
        }
    }
}
