package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import java.io.File;
import java.util.List;

/**
 * Grid of an item's photos, read from their files, followed by one camera cell. Tapping a photo
 * passes its path to the listener; the camera cell passes null, which asks for a new photo.
 */
public class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoRecyclerViewAdapter.ViewHolder> {

    private final MesseFrankfurtApp mApp;
    private final List<String> mPaths;
    private final OnPhotoClickListener mListener;

    public PhotoRecyclerViewAdapter(MesseFrankfurtApp app, List<String> paths, OnPhotoClickListener listener) {
        mApp = app;
        mPaths = paths;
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
        // The position after the last photo is the camera cell.
        final String path = (position < mPaths.size()) ? mPaths.get(position) : null;
        if (path != null) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mApp).load(new File(path)).into(holder.image);
        } else {
            // A recycled photo cell must not get its pending load delivered here.
            Glide.with(mApp).clear(holder.image);
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            holder.image.setImageResource(android.R.drawable.ic_menu_camera);
        }
        holder.itemView.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onPhotoClick(path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPaths.size() + 1;
    }

    public interface OnPhotoClickListener {
        void onPhotoClick(String path);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;

        ViewHolder(ImageView view) {
            super(view);
            image = view;
        }
    }
}
