/*
 * Shows a list of rating strings in a RecyclerView, one gray TextView per entry, with each view
 * built in code rather than inflated.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;

import java.util.List;

/**
 * A lesson's ratings, one line of text each.
 */
public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.ViewHolder> {
    /**
     * Held as given; getItemCount reads its size on each call, so entries changed in this list
     * show once the adapter is notified.
     */
    private final List<String> ratings;

    public RatingAdapter(List<String> ratings) {
        this.ratings = ratings;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_gray));
        // Padding is in pixels: 4 above and 4 below, none at the sides.
        text.setPadding(0, 4, 0, 4);
        return new ViewHolder(text);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(ratings.get(position));
    }

    @Override
    public int getItemCount() {
        return ratings.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        public ViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
