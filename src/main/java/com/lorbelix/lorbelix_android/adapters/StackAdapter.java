/*
 * Supplies recommendation cards for a stack of lessons, reusing one RecommendationCardView per
 * recycled view through a tag holder. setItems swaps only the local list, and getCount and getItem
 * are overridden to read that same list so they agree with getView.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.views.RecommendationCardView;

import java.util.List;

public class StackAdapter extends ArrayAdapter<Lesson> {
    /**
     * Reassigned on every getView call, so it only holds the holder of the view most recently
     * returned.
     */
    ViewHolder holder = null;
    Context context;
    List<Lesson> list;
    Services services;

    public StackAdapter(Context context, int resourceId, List<Lesson> list, Services services) {
        super(context, resourceId, list);
        this.context = context;
        this.list = list;
        this.services = services;
    }

    public void setItems(List<Lesson> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New views are cards built in code; a recycled view carries its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            RecommendationCardView card = new RecommendationCardView(context);
            card.setServices(services);
            convertView = card;
            holder.card = card;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.card.setLesson(list.get(position));

        return convertView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Lesson getItem(int position) {
        return list.get(position);
    }

    class ViewHolder {
        RecommendationCardView card;
    }
}
