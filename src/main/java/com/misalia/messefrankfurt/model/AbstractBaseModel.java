package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Defaults for the list members a model does not override. The section is set by sorting and is
 * not serialized.
 */
public abstract class AbstractBaseModel implements IListContent {

    private transient String section;

    @Override
    public String getDisplaySubTitle() {
        return null;
    }

    @Override
    public String getDisplayIconUrl() {
        return null;
    }

    @Override
    public String getSortString() {
        return getDisplayTitle();
    }

    /**
     * True if a word of the display title starts with the query word.
     */
    @Override
    public boolean matches(String query) {
        String title = getDisplayTitle();
        return title != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(title));
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
    public void setSection(String section) {
        this.section = section;
    }

    @Override
    public String getSyncKey() {
        return getId();
    }

    @Override
    public IListContent getItem() {
        return this;
    }

    /**
     * Splits a list column that DatabaseManager stored joined with ";", e.g. "3.0;4.1" gives
     * [3.0, 4.1]. Null or empty text gives an empty list, and empty parts are dropped.
     */
    protected static List<String> toStringList(String joined) {
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(joined)) {
            for (String part : joined.split(";")) {
                if (!part.isEmpty()) {
                    list.add(part);
                }
            }
        }
        return list;
    }
}
