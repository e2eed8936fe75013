package com.misalia.messefrankfurt.model;

import android.graphics.Color;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The fairground part of a fair configuration: the halls the fair uses and the ground plan
 * colours per area type ("hall", "clearway", ...). Types without colours of their own use the
 * "default" entry.
 */
public class Fairground {

    private List<String> activeHalls;
    private Map<String, ColorData> colors;

    public List<String> getActiveHallIds() {
        return activeHalls != null ? activeHalls : Collections.<String>emptyList();
    }

    public ColorData getColor(String type) {
        if (colors == null) {
            return null;
        }
        ColorData color = colors.get(type);
        return color != null ? color : colors.get("default");
    }

    /**
     * "#RRGGBB" colours of one area type, each for an area that is enabled or not and selected or
     * not. setFillColor overrides the enabled, unselected fill until reset.
     */
    public static class ColorData {

        private String fill;
        private String fillDisabled;
        private String fillSelected;
        private String border;
        private String borderDisabled;
        private String text;
        private String textDisabled;
        private String textSelected;

        private transient Integer fillOverride;

        public int getFillColor(boolean enabled, boolean selected) {
            if (selected) {
                return Color.parseColor(fillSelected);
            } else if (!enabled) {
                return Color.parseColor(fillDisabled);
            }
            return fillOverride != null ? fillOverride : Color.parseColor(fill);
        }

        public int getBorderColor(boolean enabled) {
            return Color.parseColor(enabled ? border : borderDisabled);
        }

        public int getTextColor(boolean enabled, boolean selected) {
            return Color.parseColor(selected ? textSelected : enabled ? text : textDisabled);
        }

        public void setFillColor(int color) {
            fillOverride = color;
        }

        public void reset() {
            fillOverride = null;
        }
    }
}
