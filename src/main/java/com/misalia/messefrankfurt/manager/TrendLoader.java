package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;

/**
 * Resolves the image and document names of a trends JSON for the place the trends came from.
 */
public abstract class TrendLoader {

    public abstract void loadImageInto(Context context, String file, ImageView imageView);

    public abstract void openFile(Context context, String document);

    /**
     * Opens a local file in an app that shows its type.
     */
    protected static void viewFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getFileProviderUri(context, file),
                FileUtils.getMimeTypeFromFilename(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (MesseFrankfurtApp.isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        }
    }
}
