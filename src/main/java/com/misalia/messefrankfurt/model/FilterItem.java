package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One row of a filter page or one chip of the selected filters. The view type is 0 for a row that
 * opens the page of a filter type, 1 for a row that opens a sub page and 2 for a checkable option.
 * The filter type says which criterion the row belongs to, e.g. 2 category, 8 day or 16 visited.
 * Items are ordered by display name.
 */
public class FilterItem implements Comparable<FilterItem> {

    private String name;
    private String displayName;
    private int viewType;
    private int filterType;
    private String id;
    private Date date;
    private String value;
    private String icon;
    private boolean checked;
    private boolean marked;

    public FilterItem(String name, int viewType, int filterType) {
        this.name = name;
        this.viewType = viewType;
        this.filterType = filterType;
    }

    public FilterItem(String name, int viewType, int filterType, String id) {
        this(name, viewType, filterType);
        this.id = id;
    }

    public FilterItem(String name, int viewType, int filterType, Date date) {
        this(name, viewType, filterType);
        this.date = date;
    }

    /**
     * The value shown is the names of the active fairs, or none.
     */
    public FilterItem(String name, int viewType, int filterType, HashMap<String, ParallelFairFilterModel> parallelFairs) {
        this(name, viewType, filterType);
        if (parallelFairs != null) {
            List<String> names = new ArrayList<String>();
            for (ParallelFairFilterModel parallelFair : parallelFairs.values()) {
                if (parallelFair != null && parallelFair.isActive()) {
                    names.add(parallelFair.getName());
                }
            }
            this.value = TextUtils.join(", ", names);
        }
    }

    public FilterItem(String name, int viewType, int filterType, String id, boolean checked) {
        this(name, viewType, filterType, id);
        this.checked = checked;
    }

    public FilterItem(String name, int viewType, int filterType, String id, boolean checked, boolean marked) {
        this(name, viewType, filterType, id, checked);
        this.marked = marked;
    }

    public FilterItem(String name, int viewType, int filterType, String id, boolean checked, String icon) {
        this(name, viewType, filterType, id, checked);
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    /**
     * The row text; the name unless another text was set.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getViewType() {
        return viewType;
    }

    public int getFilterType() {
        return filterType;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isMarked() {
        return marked;
    }

    public interface OnClickListener {
        void onFilterItemClick(FilterItem item);
    }

    @Override
    public int compareTo(FilterItem another) {
        return SortUtils.compareTextNormalized(getDisplayName(), another.getDisplayName());
    }
}
