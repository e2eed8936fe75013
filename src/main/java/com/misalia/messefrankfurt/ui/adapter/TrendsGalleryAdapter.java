/*
 * Shows each trend image in a grid cell, loading its file through the given trend loader, and
 * hands the tapped image to the listener. The list is held by reference and read on every bind and
 * count. getItemPosition looks an item up in the same list, so a caller can find the cell for an
 * item it was handed.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;

import java.util.List;

/**
 * Grid of the images of a trend category; tapping one passes the image to the listener.
 */
public class TrendsGalleryAdapter extends RecyclerView.Adapter<TrendsGalleryAdapter.ViewHolder> {

    private final Activity mContext;
    private final List<Trends.Image> mImages;
    private final TrendLoader mTrendLoader;
    private final IListContent.OnClickListener mListener;

    public TrendsGalleryAdapter(Activity context, List<Trends.Image> images, TrendLoader trendLoader, IListContent.OnClickListener listener) {
        mContext = context;
        mImages = images;
        mTrendLoader = trendLoader;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Trends.Image image = mImages.get(position);
        // With a null loader no image is loaded, but the click handler below is still set.
        if (mTrendLoader != null) {
            mTrendLoader.loadImageInto(mContext, image.getFile(), holder.image);
        }
        // Each bind sets a new listener that captures this position's image, so a recycled cell
        // reports the image it now shows and not an earlier one. A null listener makes taps do
        // nothing.
        holder.itemView.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onListContentClick(image);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mImages.size();
    }

    /**
     * Returns -1 if the item is not in the gallery.
     */
    public int getItemPosition(IListContent item) {
        // indexOf compares with the images' equals, so the result is the first matching position,
        // or -1 when nothing matches.
        return mImages.indexOf(item);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;

        ViewHolder(ImageView view) {
            super(view);
            image = view;
        }
    }
}
