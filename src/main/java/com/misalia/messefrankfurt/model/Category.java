/*
 * Holds one category with its parent id and exhibitor count. It also keeps an in-memory list of
 * child categories that callers fill with addChild to form a tree. The TAG, TABLE_NAME, COLUMN_
 * and INDEX_NAME constants name the content type, table, columns and index for categories.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

public class Category {

    public static final String TAG = "Category";
    public static final String TABLE_NAME = "category";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PARENT_ID = "parentId";
    public static final String COLUMN_EXHIBITORS = "exhibitors";
    public static final String INDEX_NAME = "idx_category";

    private String id;
    private String name;
    private String parentId;
    private long exhibitors;
    /**
     * Created lazily by getChilds, and transient keeps it out of serialization. hasChilds reads
     * the field directly, so it never allocates the list and returns false for a list that exists
     * but is empty.
     */
    private transient List<Category> mChilds;


    public Category(String id, String name, String parent, long exhibitors) {
        this.id = id;
        this.name = name;
        this.parentId = parent;
        this.exhibitors = exhibitors;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getParentId() {
        return this.parentId;
    }

    public long getExhibitorCount() {
        return this.exhibitors;
    }

    public void addChild(Category child) {
        getChilds().add(child);
    }

    public List<Category> getChilds() {
        if (this.mChilds == null) {
            this.mChilds = new ArrayList<Category>();
        }

        return this.mChilds;
    }

    public boolean hasChilds() {
        return this.mChilds != null && this.mChilds.size() > 0;
    }

}
