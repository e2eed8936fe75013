package com.misalia.messefrankfurt.ui.decoration;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose rows are grouped under headers that StickyHeaderDecoration draws. Rows next to
 * each other with the same header id share one header; -1 means the row has no header.
 */
public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T holder, int position);

    /**
     * False while the adapter shows no headers at all.
     */
    boolean hasHeaders();
}
