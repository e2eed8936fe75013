/*
 * A product entry for lists and detail screens. It exposes its name as the title, the first
 * description image as the icon and its sort key, falling back to the name, for sorting. The
 * constants name the product table, its index and its columns.
 */
package com.misalia.messefrankfurt.model;

import java.util.Collections;
import java.util.List;

public class Product extends AbstractBaseModel {

    public static final String TAG = "Product";

    public static final String TABLE_NAME = "product";
    public static final String INDEX_NAME = "idx_product";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NOVELTY = "novelty";
    public static final String COLUMN_SORT_KEY = "sortkey";
    public static final String COLUMN_JSON = "json";

    private String id;
    private String name;
    private String specification;
    private String shortDescription;
    private String sortKey;
    private String deepLink;
    /**
     * Starts as an empty Description, so getDescription is not null unless the field is replaced.
     */
    private Description description = new Description();
    /**
     * This list and the video list start as the shared immutable empty list, so iterating them is
     * fine but adding to them throws UnsupportedOperationException.
     */
    private List<Download> download = Collections.EMPTY_LIST;
    private List<Video> video = Collections.EMPTY_LIST;
    private boolean novelty;

    @Override
    public String getDisplayTitle() {
        return name;
    }

    @Override
    public String getDisplayIconUrl() {
        // Null when the description is null, has no image list, or that list is empty; otherwise
        // the first image URL.
        String url = null;
        if (description != null && description.getImages() != null && !description.getImages().isEmpty()) {
            url = description.getImages().get(0);
        }
        return url;
    }

    @Override
    public String getSortString() {
        // Only a null sortKey falls back to the name. An empty sortKey is not null, so it is still
        // used and sorts ahead of the names.
        return sortKey != null ? sortKey : name;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpecification() {
        return specification;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public Description getDescription() {
        return description;
    }

    public boolean isNovelty() {
        return novelty;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public List<Download> getDownload() {
        return download;
    }

    public List<Video> getVideo() {
        return video;
    }

    @Override
    public String getContentType() {
        return TAG;
    }
}
