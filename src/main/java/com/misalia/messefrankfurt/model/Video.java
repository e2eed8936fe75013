/*
 * Turns JSON read from an Android JsonReader into Video objects. listFromReader walks an array and
 * calls fromReader once per element, and fromReader fills the five fields from one object's keys.
 * The reader must sit on the opening bracket or brace. Afterwards the object is read only through
 * its getters, where getDisplayTitle gives the title and getContentType gives TAG.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A video of an exhibitor or product: its URL, or in value the HTML that embeds it.
 */
public class Video extends AbstractBaseModel {

    public static final String TAG = "Video";

    private String id;
    private String title;
    private String url;
    private String value;
    private String description;

    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    /**
     * Reads exactly one object and consumes it. A key that is absent leaves its field null, and a
     * repeated key keeps its last value.
     */
    public static Video fromReader(JsonReader reader) throws IOException {
        Video video = new Video();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (TextUtils.equals(name, "id")) {
                video.id = reader.nextString();
            } else if (TextUtils.equals(name, "title")) {
                video.title = reader.nextString();
            } else if (TextUtils.equals(name, "url")) {
                video.url = reader.nextString();
            } else if (TextUtils.equals(name, "value")) {
                video.value = reader.nextString();
            } else if (TextUtils.equals(name, "description")) {
                video.description = reader.nextString();
            } else {
                // Unknown keys are skipped whole, including any nested object or array, so extra
                // server fields do not break parsing.
                reader.skipValue();
            }
        }
        // Consuming the closing brace leaves the reader on the next array element, which
        // listFromReader's loop depends on.
        reader.endObject();
        return video;
    }

    /**
     * An empty array gives an empty list.
     */
    public static List<Video> listFromReader(JsonReader reader) throws IOException {
        List<Video> videos = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            videos.add(fromReader(reader));
        }
        reader.endArray();

        return videos;
    }
}
