/*
 * Models one booth on a hall plan. fromJson builds it from a JSON element, including its outline
 * polygon and positioned text labels. The color getters, getTransformedPath and hitTest supply
 * what is needed to draw the booth and detect touches. getTransformedPath converts the polygon
 * into an android Path once and caches it, so the first matrix passed decides the cached shape.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Booth {

    public static final String TAG = "Booth";
    public static final String TABLE_NAME = "booth";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_HALL = "hall";
    public static final String COLUMN_JSON = "json";
    public static final String INDEX_NAME = "idx_booth";

    public static final String TYPE_VIEW_PORT = "VIEW_PORT";
    public static final String TYPE_SPECIAL_EVENT = "SPECIAL_EVENT";

    /**
     * ARGB color ints shared by every booth. They are static and not final, so assigning one
     * changes the rendering of all booths. TextColor copies StrokeColor's value once at class load
     * and does not follow later changes to StrokeColor.
     */
    public static int FillColor = 0xffe8e8e8;
    public static int StrokeColor = 0xff808080;
    public static int TextColor =  StrokeColor;
    public static int SelectedFillColor = 0xff50555f;
    public static int SelectedTextColor = 0xffffffff;
    public static int InactiveFillColor = 0xfff2f2f2;
    public static int InactiveStrokeColor = 0xff888888;

    private String id;
    private String hall;
    private String number;
    private String number2;
    private String description;
    private String type;
    private Polygon path;
    private List<BoothText> text;
    private List<String> mainExhibitor;
    private List<String> exhibitor;
    private List<String> representedExhibitors;
    /**
     * Cache for getTransformedPath; transient keeps it out of serialization, and it stays null
     * until the first call with a non-null matrix.
     */
    private transient Path transformedPath;


    /**
     * Returns null when the element has no non-empty id, so callers must check the result; all
     * other fields are optional.
     */
    public static Booth fromJson(JsonElement element) {
        Booth booth  = null;
        GsonUtils gson = GsonUtils.getInstance();
        String id = gson.getString(element, "id");
        if (!TextUtils.isEmpty(id)) {
            booth = new Booth();
            booth.id = id;
            booth.hall = gson.getString(element, "hall");
            booth.type = gson.getString(element, "type");
            booth.number = gson.getString(element, "number");
            booth.number2 = gson.getString(element, "number2");
            booth.description = gson.getString(element, "description");
            booth.mainExhibitor = gson.getStringArray(element, "mainExhibitor");
            booth.exhibitor = gson.getStringArray(element, "exhibitor");
            booth.representedExhibitors = gson.getStringArray(element, "representedExhibitors");

            // Parse booth text
            JsonArray textItems = gson.getArray(element, "text");

            // Parse booth polygon
            booth.path = Polygon.fromJson(gson.getArray(element, "path"));

            // Without a path fall back to the specialPath
            if (booth.path == null) {
                // Used only when path yields no polygon. If both are absent, hitTest returns false
                // and the transformed path stays empty.
                booth.path = Polygon.fromJson(gson.getArray(element, "specialPath"));
            }

            // Parse text elements
            if (textItems != null) {
                // text stays null when the array is absent, and getText then substitutes an empty
                // list; null entries from BoothText.fromJson are skipped.
                booth.text = new ArrayList<>();
                for (JsonElement textItemElement : textItems) {
                    BoothText textItem = BoothText.fromJson(textItemElement);
                    if (textItem != null) {
                        booth.text.add(textItem);
                    }
                }
            }
        }
        
        return booth;
    }

    public static class BoothText {
        private String value;
        private String color;
        private String align;
        /**
         * These defaults hold only for instances not built by fromJson. fromJson overwrites
         * rotation with whatever getFloat reads, and size with getFloat using 10 as its fallback.
         */
        private float rotation = 0;
        private float size = 10;

        public static BoothText fromJson(JsonElement element) {
            BoothText boothText = null;
            if (element != null) {
                boothText = new BoothText();
                GsonUtils gson = GsonUtils.getInstance();
                boothText.value = gson.getString(element, "value");
                boothText.color = gson.getString(element, "color");
                boothText.align = gson.getString(element, "align");
                boothText.rotation = gson.getFloat(element, "rotation");
                boothText.size = gson.getFloat(element, "size", 10f);
            }

            return boothText;
        }

        public String getValue() {
            return this.value;
        }

        public String getColor() {
            return this.color;
        }

        public String getAlign() {
            return this.align;
        }

        public float getRotation() {
            return this.rotation;
        }

        public float getSize() {
            return this.size;
        }

        /**
         * The first character of align gives the vertical placement ('L' bottom, 'U' top) and the
         * second gives the horizontal ('L' left, 'R' right), so for "UR" isAlignTop and
         * isAlignRight are true. The length checks make null, empty or too-short values return
         * false instead of throwing.
         */
        public boolean isAlignBottom() {
            return this.align != null && 
                   this.align.length() > 0 && 
                   this.align.charAt(0) == 'L';
        }

        public boolean isAlignTop() {
            return this.align != null && 
                   this.align.length() > 0 && 
                   this.align.charAt(0) == 'U';
        }

        public boolean isAlignLeft() {
            return this.align != null &&
                   this.align.length() > 1 && 
                   this.align.charAt(1) == 'L';
        }

        public boolean isAlignRight() {
            return this.align != null && 
                   this.align.length() > 1 && 
                   this.align.charAt(1) == 'R';
        }
    }

    public String getId() {
        return this.id;
    }

    public String getHall() {
        return this.hall;
    }

    public String getNumber() {
        return this.number;
    }

    public String getNumber2() {
        return this.number2;
    }

    public String getDescription() {
        return this.description;
    }

    public String getType() {
        return this.type;
    }

    public List<BoothText> getText() {
        if (this.text != null) {
            return this.text;
        } else {
            return Collections.emptyList();
        }
    }

    public List<String> getMainExhibitor() {
        return this.mainExhibitor;
    }

    public List<String> getExhibitor() {
        return this.exhibitor;
    }

    public List<String> getRepresentedExhibitors() {
        return this.representedExhibitors;
    }

    public List<PointF> getPath() {
        return this.path;
    }

    /**
     * Inactive wins over selected: getFillColor(false, true) returns InactiveFillColor, so only an
     * active booth can show SelectedFillColor.
     */
    public int getFillColor(boolean active, boolean selected) {
        return (!active) ? InactiveFillColor : (selected) ? SelectedFillColor : FillColor;
    }

    public int getStrokeColor(boolean active) {
        return (!active) ? InactiveStrokeColor : StrokeColor;
    }

    public int getTextColor(boolean selected) {
        return (selected) ? SelectedTextColor : TextColor;
    }

    public Path getTransformedPath(Matrix transform) {
        // The path is built once. Later calls return the cached Path and ignore their matrix, and
        // a null matrix before the first build returns null.
        if (this.transformedPath == null && transform != null) {
            // Create a new path and map all points to the given transformed space
            this.transformedPath = new Path();
            float pts[] = this.toPointArray();
            // Needs at least two points (four floats); with fewer, the cached Path stays empty.
            // For three points the six floats give moveTo(pts[0], pts[1]) and lineTo at indices 2
            // and 4, and close() joins back to the start.
            if (pts.length > 3) {
                // mapPoints rewrites the array in place, so the coordinates below are already in
                // the transformed space.
                transform.mapPoints(pts);
                this.transformedPath.moveTo(pts[0], pts[1]);
                for (int i=2; i<pts.length-1; i+=2) {
                    this.transformedPath.lineTo(pts[i], pts[i+1]);
                }
                this.transformedPath.close();
            }
        }

        return this.transformedPath;
    }

    private float[] toPointArray() {
        // Flattens the polygon into interleaved x, y pairs, the layout Matrix.mapPoints expects; a
        // missing polygon gives an empty array.
        float[] pts = new float[(this.path != null ? this.path.size() : 0) * 2];
        int index = 0;
        if (this.path != null) {
            for (PointF point : this.path) {
                pts[index++] = point.x;
                pts[index++] = point.y;
            }
        }

        return pts;
    }

    public boolean hitTest(float x, float y) {
        return this.path != null && this.path.hitTest(x, y);
    }

    /**
     * Determines whether this booth is an active booth or not.
     *     
     * @return <code>true</code> if this booth is active.
     */
    public boolean isActive() {
        // If this booth has exhibitors linked this is an active booth
        if (this.mainExhibitor != null && this.mainExhibitor.size() > 0) {
            return true;
        }

        // representedExhibitors are not checked, so a booth with only represented exhibitors and
        // no description counts as inactive.
        if (this.exhibitor != null && this.exhibitor.size() > 0) {
            return true;
        }

        // If this booth has a description
        return this.description != null && this.description.length() > 0;
    }
}
