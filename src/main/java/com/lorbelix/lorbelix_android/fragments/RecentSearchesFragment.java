/*
 * Shows the stored recent search strings in a vertical RecyclerView with one header row above
 * them. The list is re-read from the preference service on every onResume. Tapping a row sends its
 * text to the parent SearchMainPageFragment and hides the keyboard. Adapter positions are offset
 * by one: position 0 is the header and position n shows list index n-1.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;

import java.util.ArrayList;
import java.util.List;

public class RecentSearchesFragment extends BaseFragment {
    /**
     * Holder for the header row, which has no data to bind.
     */
    public static class ViewHolderBase extends RecyclerView.ViewHolder{
        public ViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    public static class RecentSearchViewHolder extends ViewHolderBase{
        public final TextView text;

        public RecentSearchViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.list_item_recent_search_text);
        }
    }

    /**
     * Receives the text of the tapped row, not its position.
     */
    public interface Listener {
        void recentSearchClicked(String searchText);
    }

    public static class Adapter extends RecyclerView.Adapter<ViewHolderBase>{
        private final Context context;
        private final Listener listener;
        /**
         * Starts empty, so before setRecentSearches the adapter reports one item: the header
         * alone.
         */
        private List<String> recentSearches = new ArrayList<>();

        public Adapter(Context context, Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == VIEW_TYPE_RECENT_SEARCH){
                View v = LayoutInflater.from(context).inflate(R.layout.list_item_recent_search, parent, false);
                // Captured final so the click handler reads whatever text is bound to this holder
                // at click time, which changes as the holder is recycled.
                final RecentSearchesFragment.RecentSearchViewHolder holder = new RecentSearchViewHolder(v);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.recentSearchClicked(holder.text.getText().toString());
                    }
                });
                return holder;
            }else { // TYPE header
                View v = LayoutInflater.from(context).inflate(R.layout.list_item_recent_search_header, parent, false);
                return new ViewHolderBase(v);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolderBase holder, int position) {
            int viewType = getItemViewType(position);
            // Header rows are static layout and need no binding.
            if(viewType == VIEW_TYPE_RECENT_SEARCH){
                RecentSearchesFragment.RecentSearchViewHolder recentSearchViewHolder = (RecentSearchesFragment.RecentSearchViewHolder) holder;
                // Shifts past the header: position 1 reads index 0, position 3 reads index 2.
                String recentSearchString = recentSearches.get(position-1);
                recentSearchViewHolder.text.setText(recentSearchString);
            }
        }

        @Override
        public int getItemCount() {
            return recentSearches.size() + 1; // recent searches + the header
        }

        public void setRecentSearches(List<String> recentSearches){
            // Keeps the given list reference as is; a null list would make getItemCount throw on
            // size().
            this.recentSearches = recentSearches;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header, even when the list is empty.
            if(position == 0){
                return VIEW_TYPE_HEADER;
            }else {
                return VIEW_TYPE_RECENT_SEARCH;
            }
        }
    }


    /**
     * Declared on the enclosing fragment and read by the nested static Adapter.
     */
    private static final int VIEW_TYPE_RECENT_SEARCH = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    Adapter adapter;

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        // The click handler assumes the parent fragment is a SearchMainPageFragment.
        adapter = new Adapter(getContext(), new Listener() {
            @Override
            public void recentSearchClicked(String searchText) {
                ((SearchMainPageFragment)getParentFragment()).setSearchString(searchText);
                getServices().getSystemService().hideKeyboard();
            }
        });

        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(RecyclerView.VERTICAL);


        RecyclerView recyclerView = view.findViewById(R.id.recent_searches_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(lm);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so searches stored while this fragment was paused show up when
        // it returns.
        adapter.setRecentSearches(getServices().getPreferenceService().getRecentSearchStrings());
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recent_searches;
    }

    @Override
    protected boolean isFullscreenFragment() {
        return false;
    }
}
