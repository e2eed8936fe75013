/*
 * Builds one full-screen page for each entry of the image list the caller hands in, loading each
 * image through the app's image loader. The pager asks for a page by position, gets the inflated
 * view added to its container and later removes it again. Because that view is also returned as
 * the page key, isViewFromObject only has to compare identity.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import java.util.List;

/**
 * Pages through the images of a product, one image a page.
 */
public class ProductImageViewPagerAdapter extends PagerAdapter {

    private final Activity mContext;
    private final MesseFrankfurtApp mApp;
    private final List<String> mImages;

    public ProductImageViewPagerAdapter(Activity context, MesseFrankfurtApp app, List<String> images) {
        mContext = context;
        mApp = app;
        mImages = images;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated without attaching and is added by hand below, so the layout's root
        // must be an ImageView for this cast to hold.
        ImageView view = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.fragment_trends_image_fullscreen, container, false);
        mApp.loadImageInto(mImages.get(position), view);
        container.addView(view);
        // The page key is the view itself.
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Matches only the exact view that instantiateItem returned for the page.
        return view == object;
    }
}
