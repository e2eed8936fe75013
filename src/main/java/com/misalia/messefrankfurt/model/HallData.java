package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * hall_data.json: the halls with their plans and the ground plan. Which halls are active and the
 * area colours come from the fairground of the fair configuration, set after loading.
 */
public class HallData {

    private List<Hall> halls;
    private GroundPlan groundPlan;

    private transient Fairground fairground;

    public List<Hall> getHalls() {
        return halls != null ? halls : Collections.<Hall>emptyList();
    }

    public GroundPlan getGroundPlan() {
        return groundPlan;
    }

    /**
     * Also links every ground plan area to its active halls.
     */
    public void setFairground(Fairground fairground) {
        this.fairground = fairground;
        if (groundPlan != null) {
            for (GroundPlan.Area area : groundPlan.getAreas()) {
                List<Hall> activeHalls = new ArrayList<>();
                for (String hallId : area.getHallIds()) {
                    Hall hall = getHallById(hallId);
                    if (hall != null && isActive(hall)) {
                        activeHalls.add(hall);
                    }
                }
                area.setActiveHalls(activeHalls);
            }
        }
    }

    private boolean isActive(Hall hall) {
        return fairground != null && fairground.getActiveHallIds().contains(hall.getId());
    }

    public List<Hall> getActiveHalls() {
        List<Hall> activeHalls = new ArrayList<>();
        for (Hall hall : getHalls()) {
            if (isActive(hall)) {
                activeHalls.add(hall);
            }
        }
        return activeHalls;
    }

    public Hall getHallById(String hallId) {
        for (Hall hall : getHalls()) {
            if (hall.getId() != null && hall.getId().equals(hallId)) {
                return hall;
            }
        }
        return null;
    }

    public Fairground.ColorData getColor(String type) {
        return fairground != null ? fairground.getColor(type) : null;
    }

    /**
     * An area can be selected when it holds at least one active hall.
     */
    public boolean isAreaEnabled(GroundPlan.Area area) {
        return !area.getActiveHalls().isEmpty();
    }

    public List<GroundPlan.Area> getAreasAtPoint(float x, float y) {
        List<GroundPlan.Area> areas = new ArrayList<>();
        if (groundPlan != null) {
            for (GroundPlan.Area area : groundPlan.getAreas()) {
                if (isAreaEnabled(area) && area.hitTest(x, y)) {
                    areas.add(area);
                }
            }
        }
        return areas;
    }
}
