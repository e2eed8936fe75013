package com.misalia.messefrankfurt.model;

import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fairground map: a frame in plan pixels and the areas drawn on it. north, south, west and
 * east are the coordinates of the frame's edges; without them no position can be shown.
 */
public class GroundPlan {

    private Frame frame;
    private List<Area> areas;
    private double north;
    private double south;
    private double west;
    private double east;

    public Frame getFrame() {
        return frame;
    }

    public List<Area> getAreas() {
        return areas != null ? areas : Collections.<Area>emptyList();
    }

    public boolean isLocationEnabled() {
        return frame != null && north != south && west != east;
    }

    /**
     * The position in plan pixels, or null when the plan has no coordinates.
     */
    public PointF locationToPoint(Location location) {
        if (location == null || !isLocationEnabled()) {
            return null;
        }
        float x = (float) ((location.getLongitude() - west) / (east - west) * frame.width);
        float y = (float) ((north - location.getLatitude()) / (north - south) * frame.height);
        return new PointF(x, y);
    }

    public boolean isLocationOnPlan(Location location) {
        PointF point = locationToPoint(location);
        return point != null && point.x >= 0 && point.x <= frame.width
                && point.y >= 0 && point.y <= frame.height;
    }

    public static class Frame {

        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * A shape on the map, e.g. a hall or a clearway, made of one or more outlines. halls are the
     * ids of the halls inside it; the active ones are linked by HallData.
     */
    public static class Area {

        private String type;
        private List<String> halls;
        private List<Polygon> paths;
        private List<AreaText> text;

        private transient List<Hall> activeHalls;
        private transient List<Path> drawPaths;

        public String getType() {
            return type;
        }

        List<String> getHallIds() {
            return halls != null ? halls : Collections.<String>emptyList();
        }

        public List<Hall> getActiveHalls() {
            return activeHalls != null ? activeHalls : Collections.<Hall>emptyList();
        }

        void setActiveHalls(List<Hall> activeHalls) {
            this.activeHalls = activeHalls;
        }

        public List<AreaText> getText() {
            return text != null ? text : Collections.<AreaText>emptyList();
        }

        public List<Path> getDrawPaths() {
            if (drawPaths == null) {
                drawPaths = new ArrayList<>();
                if (paths != null) {
                    for (Polygon polygon : paths) {
                        Path path = new Path();
                        for (int i = 0; i < polygon.size(); i++) {
                            PointF point = polygon.get(i);
                            if (i == 0) {
                                path.moveTo(point.x, point.y);
                            } else {
                                path.lineTo(point.x, point.y);
                            }
                        }
                        path.close();
                        drawPaths.add(path);
                    }
                }
            }
            return drawPaths;
        }

        public boolean hitTest(float x, float y) {
            if (paths != null) {
                for (Polygon polygon : paths) {
                    if (polygon.hitTest(x, y)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * A label on the map at (x, y), rotated by rotate radians.
     */
    public static class AreaText {

        private String text;
        private float size;
        private float rotate;
        private float x;
        private float y;

        public String getText() {
            return text;
        }

        public float getSize() {
            return size;
        }

        public float getRotate() {
            return rotate;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
