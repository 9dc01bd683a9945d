/*
 * Feeds a RecyclerView with a flat list of header and item rows. A row type's ordinal is its view
 * type, which picks one of two layouts when a holder is created. Binding always fills the title,
 * but fills icon and value only for item rows. setItems replaces the list as a whole, and release
 * clears the fragment and empties the list.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welnora.findthedifferences.R;

import java.util.ArrayList;

// Rows of the statistics screen: section headers, and items of icon, title and value.
public class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.RowHolder> {

    /**
     * Ordinals double as RecyclerView view types, so reordering these constants changes which
     * layout each row gets.
     */
    public enum ItemType { HEADER, ITEM }

    public static class Item {
        final int titleRes;
        final String value;
        final int iconRes;
        final ItemType type;

        /**
         * Header rows carry no value and icon 0.
         */
        public Item(int titleRes, ItemType type) {
            this(titleRes, null, 0, type);
        }

        public Item(int titleRes, String value, int iconRes, ItemType type) {
            this.titleRes = titleRes;
            this.value = value;
            this.iconRes = iconRes;
            this.type = type;
        }
    }

    /**
     * Holders of both layouts look up the same three ids, but binding reads icon and value only
     * for ITEM rows, so a header holder is used only through title.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView icon;
        final TextView value;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.stats_row_title);
            icon = itemView.findViewById(R.id.stats_row_icon);
            value = itemView.findViewById(R.id.stats_row_value);
        }
    }

    /**
     * Used only for its Context when rows are inflated.
     */
    private Fragment fragment;
    private ArrayList<Item> items;

    public StatsAdapter(Fragment fragment, ArrayList<Item> items) {
        this.fragment = fragment;
        this.items = items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Empties the list and notifies the RecyclerView, so it drops its rows, and clears the
     * fragment reference.
     */
    public void release() {
        fragment = null;
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == ItemType.HEADER.ordinal() ? R.layout.stats_row_header : R.layout.stats_row_item;
        return new RowHolder(LayoutInflater.from(fragment.requireContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Item item = items.get(position);
        holder.title.setText(item.titleRes);
        if (item.type == ItemType.ITEM) {
            holder.icon.setImageResource(item.iconRes);
            holder.value.setText(item.value);
        }
    }

    @Override
    public int getItemCount() {
        // A null list from the constructor or setItems shows no rows.
        return items == null ? 0 : items.size();
    }
}
