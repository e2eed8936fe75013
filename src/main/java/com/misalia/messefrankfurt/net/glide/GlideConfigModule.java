/*
 * Configures Glide so that Glide's own disk cache is off and every URL-to-stream load runs through
 * an OkHttp client. That client is supplied by OkHttpCachedWrapper, built with the cache name,
 * size and age constants below. Before the wrapper is created, registerComponents deletes the
 * "glide" folder in the external cache directory.
 */
package com.misalia.messefrankfurt.net.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.misalia.messefrankfurt.net.OkHttpCachedWrapper;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;
import java.io.InputStream;

public class GlideConfigModule extends AppGlideModule {

    public final static String DISK_CACHE_NAME = "image_cache";
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824, which still fits in an int, whose maximum is
     * 2,147,483,647.
     */
    public final static int DISK_CACHE_SIZE = 1024 * 1024 * 1024; // 1024Mb
    /**
     * 60 * 60 * 12 = 43,200 seconds.
     */
    public final static int DISK_CACHE_MAX_AGE = 60 * 60 * 12; // 12h

    private static final String TAG = GlideConfigModule.class.getSimpleName();

    private OkHttpCachedWrapper mOkHttpWrapper;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // With DiskCacheStrategy.NONE, Glide stores nothing on disk itself, so any disk caching of
        // images depends on the OkHttp client registered below.
        builder.setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // remove old glide cache folder
        cleanupOldCache(context);

        mOkHttpWrapper = new OkHttpCachedWrapper(context, DISK_CACHE_NAME, DISK_CACHE_SIZE, DISK_CACHE_MAX_AGE);
        // replace removes the existing GlideUrl-to-InputStream loaders, so only this factory's
        // client serves network image loads.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(mOkHttpWrapper.getOkHttpClient()));
    }

    /**
     * getExternalCacheDir returns null when external storage is unavailable, and the cleanup is
     * skipped in that case.
     */
    private void cleanupOldCache(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            File glideCache = new File(cacheDir, "glide");
            if (glideCache.exists()) {
                FileUtils.deleteFolder(glideCache);
            }
        }
    }
}
