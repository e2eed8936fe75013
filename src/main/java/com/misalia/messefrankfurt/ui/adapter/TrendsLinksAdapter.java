/*
 * Binds each link to a shared two-line row layout with its icon hidden, writing the link's name as
 * the title and its address as the subtitle. The holder looks its views up once when it is
 * created. Each bind only fills them and sets a click listener for that row.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;

import java.util.List;

/**
 * Lists the links of a trend category by name and address; tapping one passes the link to the
 * listener.
 */
public class TrendsLinksAdapter extends RecyclerView.Adapter<TrendsLinksAdapter.ViewHolder> {

    private final List<Trends.Links> mLinks;
    private final IListContent.OnClickListener mListener;

    public TrendsLinksAdapter(List<Trends.Links> links, IListContent.OnClickListener listener) {
        mLinks = links;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_special, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Trends.Links link = mLinks.get(position);
        holder.title.setText(link.getName());
        holder.subtitle.setText(link.getUrl());
        // The listener captures this row's link and replaces the one from any earlier row this
        // view was recycled from. A null listener makes taps do nothing.
        holder.itemView.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onListContentClick(link);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLinks.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView subtitle;

        ViewHolder(View view) {
            super(view);
            // The row layout must contain an icon view, since a null result from findViewById
            // would throw here when the holder is created.
            view.findViewById(R.id.icon).setVisibility(View.GONE);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
