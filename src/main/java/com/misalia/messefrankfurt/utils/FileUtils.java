package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Files of the app. They live in its external files directory, or in the internal one when there
 * is no external storage; both are shared through the manifest's FileProvider.
 */
public class FileUtils
{
    private static final int BUFFER_SIZE = 2048;

    public static File getDataDir(Context context)
    {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * The named folder in the data directory, created if it is missing.
     */
    public static File getDir(Context context, String name)
    {
        File dir = new File(getDataDir(context), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Takes an absolute path or one relative to the data directory. Returns null if no such file
     * exists.
     */
    public static File getImageFile(Context context, String path)
    {
        if (path == null)
            return null;

        File file = new File(path);
        if (!file.isAbsolute())
            file = new File(getDataDir(context), path);
        return file.isFile() ? file : null;
    }

    public static Uri getFileProviderUri(Context context, File file)
    {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Returns the MIME type for the file's extension, e.g. "application/pdf" for "a.PDF", or null
     * if it is unknown.
     */
    public static String getMimeTypeFromFilename(String fileName)
    {
        if (fileName == null)
            return null;

        int dot = fileName.lastIndexOf('.');
        if (dot < 0)
            return null;
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. A null stream gives null.
     */
    public static String getStringFromStream(InputStream inputStream) throws IOException
    {
        if (inputStream == null)
            return null;

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
        finally
        {
            inputStream.close();
        }
    }

    /**
     * Deletes the folder with everything in it. A null or missing folder is ignored.
     */
    public static void deleteFolder(File folder)
    {
        if (folder == null)
            return;

        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
                deleteFolder(child);
        }
        folder.delete();
    }
}
