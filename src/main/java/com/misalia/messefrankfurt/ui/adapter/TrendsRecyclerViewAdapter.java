/*
 * Binds each trend category to a row showing its title. When both a loader and a title image
 * exist, the row also shows that image, loaded through the loader. The subtitle is always hidden.
 * Holders find their views once, and each bind resets icon visibility and the click listener, so a
 * recycled row carries nothing over from an earlier category.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;

import java.util.List;

/**
 * Lists trend categories with their title image; tapping a row passes the category to the
 * listener. Images come through the loader the trends came from.
 */
public class TrendsRecyclerViewAdapter extends RecyclerView.Adapter<TrendsRecyclerViewAdapter.ViewHolder> {

    private final Activity mContext;
    private final List<Trends.Category> mCategories;
    private final TrendLoader mTrendLoader;
    private final IListContent.OnClickListener mListener;

    public TrendsRecyclerViewAdapter(Activity context, List<Trends.Category> categories, TrendLoader trendLoader, IListContent.OnClickListener listener) {
        mContext = context;
        mCategories = categories;
        mTrendLoader = trendLoader;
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
        final Trends.Category category = mCategories.get(position);
        holder.title.setText(category.getTitle());
        // The layout's subtitle line is not used for categories.
        holder.subtitle.setVisibility(View.GONE);

        // Without a loader, such as on the first render before any trends are loaded, no image
        // can be resolved.
        String image = category.getTitleImage();
        // A null or empty title image path hides the icon in the same way as a missing loader.
        if (mTrendLoader != null && !TextUtils.isEmpty(image)) {
            // Visibility is set on both branches because a recycled row may come from a category
            // whose icon was hidden.
            holder.icon.setVisibility(View.VISIBLE);
            mTrendLoader.loadImageInto(mContext, image, holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(view -> {
            if (mListener != null) {
                // Passes the category object itself, not its position, so the listener does not
                // depend on the list order.
                mListener.onListContentClick(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so changes to it appear only after the caller notifies
        // the adapter.
        return mCategories.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
