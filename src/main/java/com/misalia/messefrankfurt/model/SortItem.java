package com.misalia.messefrankfurt.model;

/**
 * One choice of a sort dialog: the sort order key, its label and whether it is the current order.
 */
public class SortItem {

    private String key;
    private String displayName;
    private boolean checked;

    public SortItem(String key, String displayName, boolean checked) {
        this.key = key;
        this.displayName = displayName;
        this.checked = checked;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isChecked() {
        return checked;
    }
}
