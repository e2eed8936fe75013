package com.misalia.messefrankfurt.model;

import java.util.List;

/**
 * A catering outlet in a hall plan. (x1, y1) and (x2, y2) are opposite corners of its area in
 * plan coordinates; type "service" has table service, anything else is self service.
 */
public class Outlet {

    private String type;
    private String name;
    private String location;
    private String text;
    private String places;
    private List<OutletTime> time;
    private float x1;
    private float y1;
    private float x2;
    private float y2;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getText() {
        return text;
    }

    public String getPlaces() {
        return places;
    }

    public List<OutletTime> getTime() {
        return time;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public boolean hitTest(float x, float y) {
        return x >= Math.min(x1, x2) && x <= Math.max(x1, x2)
                && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
    }

    /**
     * The opening hours of one day, as display texts.
     */
    public static class OutletTime {

        private String date;
        private String open;
        private String close;

        public String getDate() {
            return date;
        }

        public String getOpen() {
            return open;
        }

        public String getClose() {
            return close;
        }
    }
}
