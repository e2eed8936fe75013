package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.misalia.messefrankfurt.net.glide.GlideConfigModule;

/**
 * Loads images through Glide. The build has no Glide annotation processor, so GlideConfigModule
 * is applied here when Glide is set up: its options before, its components after.
 */
public class ImageLoader {

    public interface ImageLoaderCallback {
        /**
         * The bitmap is null if the image could not be loaded.
         */
        void onBitmapLoaded(Bitmap bitmap);
    }

    public ImageLoader(Context context) {
        Context appContext = context.getApplicationContext();
        GlideConfigModule module = new GlideConfigModule();
        GlideBuilder builder = new GlideBuilder();
        module.applyOptions(appContext, builder);
        Glide.init(appContext, builder);
        Glide glide = Glide.get(appContext);
        module.registerComponents(appContext, glide, glide.getRegistry());
    }

    public void loadImage(Context context, String url, ImageView view) {
        Glide.with(context).load(url).into(view);
    }

    public void loadBitmap(Context context, String url, final ImageLoaderCallback callback) {
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                callback.onBitmapLoaded(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                callback.onBitmapLoaded(null);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // the bitmap was handed over in onResourceReady
            }
        });
    }
}
