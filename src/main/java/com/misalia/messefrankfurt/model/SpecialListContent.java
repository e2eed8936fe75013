package com.misalia.messefrankfurt.model;

/**
 * A list row that is not a plain model: a top row such as "TopExhibitor", "Loading" or "Syncing",
 * a copy of an exhibitor under another section ("ADD"), or a favourite at one location
 * ("FAVORITE"). The content type names the kind of row; texts not set on the row come from the
 * wrapped item.
 */
public class SpecialListContent extends AbstractBaseModel {

    private final String contentType;
    private String title;
    private String subTitle;
    private IListContent item;
    private IListContent parentItem;
    private Exhibitor.Location location;

    private boolean syncing;
    private boolean syncFinished;
    private int size;

    public SpecialListContent(String contentType) {
        this.contentType = contentType;
    }

    public SpecialListContent(String title, String contentType) {
        this.title = title;
        this.contentType = contentType;
    }

    public SpecialListContent(IListContent item, String contentType) {
        this.item = item;
        this.contentType = contentType;
    }

    /**
     * The wrapped item, or null when there is none or the row was given itself as its item.
     */
    private IListContent getWrapped() {
        return item != this ? item : null;
    }

    @Override
    public String getId() {
        return getWrapped() != null ? getWrapped().getId() : null;
    }

    @Override
    public String getDisplayTitle() {
        if (title == null && getWrapped() != null) {
            return getWrapped().getDisplayTitle();
        }
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        if (subTitle == null && getWrapped() != null) {
            return getWrapped().getDisplaySubTitle();
        }
        return subTitle;
    }

    @Override
    public String getDisplayIconUrl() {
        return getWrapped() != null ? getWrapped().getDisplayIconUrl() : null;
    }

    @Override
    public String getSortString() {
        return getWrapped() != null ? getWrapped().getSortString() : title;
    }

    @Override
    public boolean matches(String query) {
        return getWrapped() != null ? getWrapped().matches(query) : super.matches(query);
    }

    @Override
    public String getSyncKey() {
        return getWrapped() != null ? getWrapped().getSyncKey() : null;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public IListContent getItem() {
        return item;
    }

    public void setItem(IListContent item) {
        this.item = item;
    }

    public void setParentItem(IListContent parentItem) {
        this.parentItem = parentItem;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public Exhibitor.Location getLocation() {
        return location;
    }

    public void setLocation(Exhibitor.Location location) {
        this.location = location;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setIsSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean isSyncFinished() {
        return syncFinished;
    }

    public void setSyncFinished(boolean syncFinished) {
        this.syncFinished = syncFinished;
    }

    /**
     * The row height of a "Syncing" row in pixels.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
