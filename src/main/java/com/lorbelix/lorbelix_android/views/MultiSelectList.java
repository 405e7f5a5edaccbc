/*
 * Shows a horizontal or vertical RecyclerView of selectable text items and tracks which ones are
 * selected, with an optional cap on the count. The constructor reads the listOrientation attribute
 * first, because initItemLayout and the layout manager both depend on it. A tap goes from the
 * holder's click handler to the adapter, which toggles the item. It then goes to an inner listener
 * that redraws the row and passes the event on to the listener given to setListener. The
 * value-based methods change the item flags and the adapter's selected list together.
 */
package com.lorbelix.lorbelix_android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectList extends BaseView {

    /**
     * Equals LinearLayoutManager.HORIZONTAL, since the orientation is passed straight to
     * setOrientation.
     */
    private static final int ORIENTATION_HORIZONTAL = 0;

    private final RecyclerView recyclerView;
    private final Adapter adapter;

    private int itemLayoutId;
    private int orientation = ORIENTATION_HORIZONTAL;
    private Listener listener;

    public interface Listener {
        void itemClicked(Item item, int position);
    }

    public static class ViewHolderBase extends RecyclerView.ViewHolder {
        public ViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolderBase {
        public final TextView text;
        public Item item;
        /**
         * The adapter position from the last bind, reported to the listener on click.
         */
        public int position;

        public ItemViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.list_item_multiselect_list_text);
        }
    }

    /**
     * Selection state is kept twice, in each Item's flag and in selectedItems. Clicks and the
     * value-based setters on the outer class keep the two in step; setSelectedItems does not.
     */
    public static class Adapter extends RecyclerView.Adapter<ViewHolderBase> {

        /**
         * Default cap: selection stops only once 999 items are selected. setMaxSelected can lower
         * it.
         */
        public static final int UNLIMITED_SELECTED_ITEMS = 999;

        private final Context context;
        private final int itemLayoutId;
        private List<Item> items = new ArrayList<>();
        private int maxSelected = UNLIMITED_SELECTED_ITEMS;
        private final Listener listener;
        private List<Item> selectedItems = new ArrayList<>();

        public Adapter(Context context, int itemLayoutId, Listener listener) {
            this.context = context;
            this.itemLayoutId = itemLayoutId;
            this.listener = listener;
        }

        @Override
        public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
            final ItemViewHolder holder = new ItemViewHolder(view);
            // The holder's item and position are read when the click happens, so they reflect the
            // latest bind. The toggle runs before the listener, so the listener sees the new
            // state.
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemSelected(holder);
                    listener.itemClicked(holder.item, holder.position);
                }
            });
            return holder;
        }

        private void setItemSelected(ItemViewHolder holder) {
            if (holder.item.isSelected()) {
                deselectItem(holder.item);
            } else {
                selectItem(holder.item);
            }
        }

        private void deselectItem(Item item) {
            item.setSelected(false);
            selectedItems.remove(item);
        }

        /**
         * With a cap of one and an item already selected, the old pick is replaced: its flag is
         * cleared, its row is redrawn and the list is emptied. For larger caps, a full selection
         * leaves the item unchanged. For example, with a cap of 3 and 3 selected, a fourth item
         * stays unselected, though the click is still reported.
         */
        private void selectItem(Item item) {
            if (maxSelected == 1 && selectedItems.size() == maxSelected) {
                deselectSingleSelectedItem();
                selectedItems.clear();
            }

            if (selectedItems.size() < maxSelected) {
                item.setSelected(true);
                selectedItems.add(item);
            }
        }

        /**
         * Finds the old pick by scanning the item flags rather than selectedItems. It clears only
         * the first flagged item and redraws that row.
         */
        private void deselectSingleSelectedItem() {
            List<Item> items = getItems();
            for (int i = 0; i < this.items.size(); i++) {
                if (items.get(i).isSelected()) {
                    items.get(i).setSelected(false);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public void onBindViewHolder(ViewHolderBase holder, int position) {
            ItemViewHolder h = (ItemViewHolder) holder;
            h.position = position;
            h.item = items.get(position);
            // Names containing both <b> and </b> are rendered as HTML so the bold shows; all other
            // names are set as plain text.
            if (items.get(position).getName().contains("<b>") && items.get(position).getName().contains("</b>")) {
                h.text.setText(Utils.fromHtml(items.get(position).getName()));
            } else {
                h.text.setText(items.get(position).getName());
            }

            // Selected items invert the colours: primary background with white text, otherwise
            // white background with primary text. Both branches set both colours because holders
            // are reused.
            if (h.item.isSelected()) {
                h.text.setBackgroundColor(ContextCompat.getColor(context, R.color.lorbelix_primary));
                h.text.setTextColor(Color.WHITE);
            } else {
                h.text.setBackgroundColor(Color.WHITE);
                h.text.setTextColor(ContextCompat.getColor(context, R.color.lorbelix_primary));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItems(List<Item> items) {
            // The list is stored by reference, and selectedItems is left as it was.
            this.items = items;
            notifyDataSetChanged();
        }

        public List<Item> getItems() {
            return items;
        }

        public void setMaxSelected(int maxSelected) {
            this.maxSelected = maxSelected;
        }

        public List<Item> getSelectedItems() {
            return selectedItems;
        }

        public void setSelectedItems(List<Item> selectedItems) {
            this.selectedItems = selectedItems;
            notifyDataSetChanged();
        }
    }

    public MultiSelectList(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttr(context, attributeSet);
        initItemLayout();
        recyclerView = (RecyclerView) getContentView();
        // The anonymous listener reads the outer listener field at click time, so setListener can
        // come after construction. It redraws the clicked row so the new colours show.
        adapter = new Adapter(context, itemLayoutId, new Listener() {
            @Override
            public void itemClicked(Item item, int position) {
                adapter.notifyItemChanged(position);
                if (listener != null) listener.itemClicked(item, position);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(orientation);
        // Lets items scroll into the side padding instead of being clipped at it.
        recyclerView.setClipToPadding(false);


        if (orientation == ORIENTATION_HORIZONTAL) {
            // Side padding in pixels, applied only to horizontal lists.
            recyclerView.setPadding(50, 0, 50, 0);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void initAttr(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.MultiSelectList, 0, 0);
        try {
            // Reads the listOrientation attribute; 0 means horizontal, and any other value gives
            // the vertical item layout.
            orientation = typedArray.getInteger(R.styleable.MultiSelectList_listOrientation, ORIENTATION_HORIZONTAL);
        } finally {
            typedArray.recycle();
        }
    }

    private void initItemLayout() {
        if (orientation == ORIENTATION_HORIZONTAL) {
            itemLayoutId = R.layout.list_item_horizontal_multiselect_list;
        } else {
            itemLayoutId = R.layout.list_item_vertical_multiselect_list;
        }
    }

    public void setItems(List<Item> items) {
        adapter.setItems(items);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Updates every item whose value equals value and whose flag differs. Removing it before the
     * conditional add keeps selectedItems free of duplicates. maxSelected is not checked here.
     */
    public void setSelectedByValue(Object value, boolean selected) {
        List<Item> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.getValue().equals(value) && item.isSelected() != selected) {
                item.setSelected(selected);
                adapter.getSelectedItems().remove(item);
                if (selected) adapter.getSelectedItems().add(item);
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Selects every item equal to value and clears all the others, in the adapter's selectedItems
     * list as well, so a later click in a single-select list replaces this pick.
     */
    public void selectOneByValue(Object value) {
        List<Item> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // Removed for every item first, so the matching item ends up listed once even if it
            // was already there.
            adapter.getSelectedItems().remove(item);
            if (item.getValue().equals(value)) {
                adapter.getSelectedItems().add(item);
                if (!item.isSelected()) {
                    item.setSelected(true);
                    adapter.notifyItemChanged(i);
                }
            } else if (item.isSelected()) {
                item.setSelected(false);
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.view_multiselect_list;
    }

    /**
     * The setters return the item so calls can be chained, as newInstance does.
     */
    public static class Item {
        private String name;
        private Object value;
        private boolean selected;

        public static Item newInstance(String name, Object value, boolean selected) {
            Item item = new Item();
            item.setName(name);
            item.setValue(value);
            item.setSelected(selected);
            return item;
        }

        public String getName() {
            return name;
        }

        public Item setName(String name) {
            this.name = name;
            return this;
        }

        public Object getValue() {
            return value;
        }

        public Item setValue(Object value) {
            this.value = value;
            return this;
        }

        public boolean isSelected() {
            return selected;
        }

        public Item setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }
    }

    public void setMaxSelected(int maxSelected) {
        adapter.setMaxSelected(maxSelected);
    }

    public List<Item> getSelectedItems() {
        return adapter.getSelectedItems();
    }

    public void setSelectedItems(List<Item> selectedItems) {
        adapter.setSelectedItems(selectedItems);
    }

    public void setNestedScrollEnabled(boolean enabled) {
        recyclerView.setNestedScrollingEnabled(enabled);
    }
}
