package com.misalia.messefrankfurt.model;

import android.graphics.PointF;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;

/**
 * A closed outline given as its corner points, in JSON an array of {"x": .., "y": ..} objects.
 */
public class Polygon extends ArrayList<PointF> {

    /**
     * Returns null for a missing or empty array.
     */
    public static Polygon fromJson(JsonArray array) {
        Polygon polygon = null;
        if (array != null && array.size() > 0) {
            GsonUtils gson = GsonUtils.getInstance();
            polygon = new Polygon();
            for (JsonElement element : array) {
                polygon.add(new PointF(gson.getFloat(element, "x"), gson.getFloat(element, "y")));
            }
        }
        return polygon;
    }

    /**
     * Even-odd rule: a point is inside when a ray from it crosses the outline an odd number of
     * times. Points exactly on the outline may count either way.
     */
    public boolean hitTest(float x, float y) {
        boolean inside = false;
        for (int i = 0, j = size() - 1; i < size(); j = i++) {
            PointF a = get(i);
            PointF b = get(j);
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
