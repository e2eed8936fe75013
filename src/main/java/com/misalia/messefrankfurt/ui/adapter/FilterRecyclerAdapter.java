/*
 * Lists the chips of the active filters from a FilterItem list that is held as given. Each bind
 * sets the chip's label and wires its tap to report that item. The owner deletes the filter and
 * then calls removeItem, or clear to drop every chip. Both change the shared list and send the
 * matching notify.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FilterItem;

import java.util.List;

/**
 * The chips of the selected filter values above a list. A tap on a chip reports its item to the
 * OnDeleteFilterListener, which clears that value and removes the chip.
 */
public class FilterRecyclerAdapter extends RecyclerView.Adapter<FilterRecyclerAdapter.ViewHolder> {

    private final List<FilterItem> mValues;
    /**
     * Null until setOnDeleteFilterListener is called; taps before then do nothing.
     */
    private OnDeleteFilterListener mListener;

    public FilterRecyclerAdapter(List<FilterItem> items) {
        mValues = items;
    }

    public void setOnDeleteFilterListener(OnDeleteFilterListener listener) {
        mListener = listener;
    }

    public void removeItem(FilterItem item) {
        // indexOf uses FilterItem.equals and removes only the first match. An item that is not
        // present changes nothing.
        int position = mValues.indexOf(item);
        if (position >= 0) {
            mValues.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        mValues.clear();
        // A full refresh is needed because every row is gone at once.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filter_chip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FilterItem item = mValues.get(position);
        holder.mTitleView.setText(item.getDisplayName());
        // The listener is read when the chip is tapped, so a listener set after binding still
        // applies. The item is the one captured at bind time.
        holder.mView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onDeleteFilter(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public interface OnDeleteFilterListener {
        void onDeleteFilter(FilterItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        final TextView mTitleView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
        }
    }
}
