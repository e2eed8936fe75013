/*
 * Reads an exhibitor's or product's description, an HTML text and a list of image URLs, from a
 * JSON stream.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The description of an exhibitor or product: an HTML text and image URLs.
 */
public class Description {

    private String text;
    private List<String> images;

    public String getText() {
        return text;
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * The reader must be positioned on an object. Unknown keys are skipped.
     */
    public static Description fromReader(JsonReader reader) throws IOException {
        Description description = new Description();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null falls through to skipValue, which consumes it and leaves text null.
            if (TextUtils.equals(name, "text") && reader.peek() != JsonToken.NULL) {
                description.text = reader.nextString();
            } else if (TextUtils.equals(name, "images") && reader.peek() != JsonToken.NULL) {
                // images stays null when the key is absent or null; an empty array gives an empty
                // list, and every element must be a string.
                description.images = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    description.images.add(reader.nextString());
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return description;
    }
}
