package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A document of an exhibitor or product. file is its path on the download server and also its
 * id; progress is the running download in percent and is not stored.
 */
public class Download extends AbstractBaseModel {

    public static final String TAG = "Download";

    private String title;
    private String file;
    private transient int progress;

    public Download() {
    }

    public Download(String title, String file) {
        this.title = title;
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    public String getFile() {
        return file;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getSaveName() {
        return createSaveName(title, file);
    }

    /**
     * The local file name: the title with the file's extension, e.g. "Brochure" and
     * "docs/x12.pdf" give "Brochure.pdf". Without a title the file's own name is used.
     */
    public static String createSaveName(String title, String file) {
        String fileName = file != null ? file.substring(file.lastIndexOf('/') + 1) : "";
        if (TextUtils.isEmpty(title)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot) : "";
        return title.replace(File.separatorChar, '_') + extension;
    }

    @Override
    public String getId() {
        return file;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    public static Download fromReader(JsonReader reader) throws IOException {
        Download download = new Download();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (TextUtils.equals(name, "title")) {
                download.title = reader.nextString();
            } else if (TextUtils.equals(name, "file")) {
                download.file = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return download;
    }

    public static List<Download> listFromReader(JsonReader reader) throws IOException {
        List<Download> downloads = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            downloads.add(fromReader(reader));
        }
        reader.endArray();

        return downloads;
    }
}
