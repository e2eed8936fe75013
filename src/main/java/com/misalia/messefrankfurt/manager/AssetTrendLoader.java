package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Trends bundled in the assets; images and documents lie in the folder given, e.g. "Trends/".
 */
public class AssetTrendLoader extends TrendLoader {

    private static final String TAG = AssetTrendLoader.class.getSimpleName();

    private final String mPath;

    public AssetTrendLoader(String path) {
        mPath = path;
    }

    @Override
    public void loadImageInto(Context context, String file, ImageView imageView) {
        Glide.with(context).load(Uri.parse("file:///android_asset/" + mPath + file)).into(imageView);
    }

    /**
     * Another app can't read the assets, so the document is copied out first.
     */
    @Override
    public void openFile(Context context, String document) {
        // Only the last name segment is kept, so "x/a.pdf" and "y/a.pdf" share one copy and the
        // later one overwrites it.
        File file = new File(FileUtils.getDir(context, "trends_assets"), new File(document).getName());
        try (InputStream in = context.getAssets().open(mPath + document);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.w(TAG, "Can't copy " + document, e);
            // On a failed read or write nothing is opened.
            return;
        }
        viewFile(context, file);
    }
}
