package com.misalia.messefrankfurt.model;

/**
 * A fair whose exhibitors the exhibitor filter can include. The fair of the app itself is the
 * active fair; it is always included and gets no filter chip.
 */
public class ParallelFairFilterModel {

    private String id;
    private String name;
    private boolean active;
    private boolean activeFair;

    /**
     * The fair of the app itself, always selected.
     */
    public ParallelFairFilterModel(String id, String name) {
        this(id, name, true);
        this.activeFair = true;
    }

    public ParallelFairFilterModel(String id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActiveFair() {
        return activeFair;
    }
}
