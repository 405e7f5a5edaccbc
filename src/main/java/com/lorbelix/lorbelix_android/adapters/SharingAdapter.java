/*
 * Shows share targets from a list of resolved activities as a grid of icon-and-label cells, with
 * the last position always shown as a copy action using a fixed string and icon. A click passes
 * the tapped position to an OnShareClickListener.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;

import java.util.List;

public class SharingAdapter extends RecyclerView.Adapter<SharingAdapter.ViewHolder> {
    Context context;
    List<ResolveInfo> list;
    PackageManager packageManager;
    OnShareClickListener listener;

    public SharingAdapter(Context context, List<ResolveInfo> list, PackageManager packageManager) {
        this.context = context;
        this.list = list;
        this.packageManager = packageManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_sharing, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Whatever ResolveInfo sits in the last slot is not displayed, but its position still
        // reaches the listener.
        if(position != list.size() - 1) {
            holder.name.setText(list.get(position).loadLabel(packageManager).toString());
            holder.name.setCompoundDrawablesWithIntrinsicBounds(null, list.get(position).loadIcon(packageManager), null, null);
        } else {
            holder.name.setText(context.getString(R.string.sharing_text_copy));
            // This overload takes drawable resource ids, where 0 means no drawable on that side,
            // so the icon goes above the label.
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_content_copy_48dp, 0, 0);
        }
        // A new click listener is attached on each bind. It reads the listener field at click
        // time, so setOnClickListener must be called before users can tap.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is what gets reported.
                listener.onItemClickListener(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public View container;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.sharing_grid_item_name);
            container = itemView;
        }
    }


    public void setOnClickListener(OnShareClickListener listener){
        this.listener = listener;
    }

    public interface OnShareClickListener {
        void onItemClickListener(int position);
    }
}
