/*
 * Binds a list of lesson collections to a RecyclerView, with one full-width CollectionCardView per
 * item, and gives each card the shared services before it is used. setList replaces the whole list
 * and rebinds every row. A click on a card looks up its collection by the holder's current adapter
 * position and passes it to the listener given at construction.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.views.CollectionCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lesson collections as CollectionCardViews; a tap on a card reports its collection.
 */
public class CollectionsAdapter extends RecyclerView.Adapter<CollectionsAdapter.ViewHolder> {
    private final Context context;
    private final Services services;
    private final OnItemClickListener listener;
    /**
     * Starts empty, so the adapter shows no rows before setList; setList replaces it with the
     * caller's list rather than copying it.
     */
    private List<LessonCollection> list = new ArrayList<>();

    public CollectionsAdapter(Context context, Services services, OnItemClickListener listener) {
        this.context = context;
        this.services = services;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cards are built in code with the adapter's context rather than inflated from the parent.
        CollectionCardView card = new CollectionCardView(context);
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setServices(services);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.card.setCollection(list.get(position));
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the click happens rather than the bound position, so the
                // card reports the collection it shows now even if rows have shifted since
                // binding.
                listener.onItemClick(list.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(List<LessonCollection> list) {
        this.list = list;
        // Every row is rebound, because no finer change is worked out between the old list and the
        // new one.
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(LessonCollection item);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CollectionCardView card;

        public ViewHolder(CollectionCardView card) {
            super(card);
            this.card = card;
        }
    }
}
