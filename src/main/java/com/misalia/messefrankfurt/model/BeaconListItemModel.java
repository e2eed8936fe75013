/*
 * Wraps one beacon, plus an optional exhibitor or booth depending on the constructor used, and
 * presents it as a list item. The title, subtitle and id come from the beacon, while the icon and
 * name come from the exhibitor. Every getter tolerates a null beacon or exhibitor and returns
 * null, -1 or false instead of throwing. isSingleTarget works out from the beacon's content
 * whether the item leads to exactly one destination.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

public class BeaconListItemModel extends AbstractBaseModel {
    /**
     * Final and set by every constructor, but it may still be null, which is why each accessor
     * checks it.
     */
    private final BeaconModel beacon;
    /**
     * Set only by the exhibitor constructor; otherwise it is null, and getDisplayIconUrl and
     * getName then return null.
     */
    private Exhibitor exhibitor;
    private Booth booth;

    public BeaconListItemModel(BeaconModel beacon) {
        this.beacon = beacon;
    }

    public BeaconListItemModel(BeaconModel beacon, Exhibitor exhibitor) {
        this.beacon = beacon;
        this.exhibitor = exhibitor;
    }

    public BeaconListItemModel(BeaconModel beacon, Booth booth) {
        this.beacon = beacon;
        this.booth = booth;
    }

    @Override
    public String getDisplayTitle() {
        return this.beacon != null ? this.beacon.getTitle() : null;
    }

    @Override
    public String getId() {
        return this.beacon != null ? this.beacon.getId() : null;
    }

    @Override
    public String getContentType() {
        return BeaconModel.TAG;
    }

    @Override
    public String getDisplaySubTitle() {
        return this.beacon != null ? this.beacon.getDescription() : null;
    }

    /**
     * -1 means the beacon or its download list is missing, so callers can tell that apart from an
     * empty list, which yields 0.
     */
    public int getDownloadCount() {
        if (this.beacon == null || this.beacon.getDownloads() == null) {
            return -1;
        }
        return this.beacon.getDownloads().size();
    }

    public int getVideoCount() {
        if (this.beacon == null || this.beacon.getVideos() == null) {
            return -1;
        }
        return this.beacon.getVideos().size();
    }

    @Override
    public String getDisplayIconUrl() {
        return this.exhibitor != null ? this.exhibitor.getDisplayIconUrl() : null;
    }

    public Exhibitor getExhibitor() {
        return this.exhibitor;
    }

    public String getName() {
        return this.exhibitor != null ? this.exhibitor.getName() : null;
    }

    public String getHall() {
        return this.beacon != null ? this.beacon.getHall() : null;
    }

    public String getBooth() {
        return this.beacon != null ? this.beacon.getNumber() : null;
    }

    public int getMinor() {
        return this.beacon != null ? this.beacon.getMinor() : -1;
    }

    public boolean isSpecialShow() {
        return this.beacon != null && !TextUtils.isEmpty(this.beacon.getSpecialShowID());
    }

    /**
     * Uses the exhibitor name whenever an exhibitor is set, even if that name is null; without an
     * exhibitor it falls back to the beacon title.
     */
    public String getTrackingName() {
        return this.exhibitor != null ? this.exhibitor.getName() : getDisplayTitle();
    }

    /**
     * Determine if this a single targeted beacon.
     * 
     * @return <code>true</code> if this is a single targeted beacon.
     */
    public boolean isSingleTarget() {
        // Any download or video returns false at once. Otherwise each non-empty field among
        // exhibitor id, link URL, event id and trend id counts as one target. Example: exhibitorId
        // "E1" with the rest null gives 1, so true; exhibitorId plus eventId gives 2, so false; a
        // null beacon stays at 0, which is also false.
        int targets = 0;
        if (this.beacon != null) {
            if (this.beacon.getDownloads() != null && this.beacon.getDownloads().size() > 0) {
                return false;
            }
            if (this.beacon.getVideos() != null && this.beacon.getVideos().size() > 0) {
                return false;
            }
            if (!TextUtils.isEmpty(this.beacon.getExhibitorId())) {
                targets++;
            }
            if (!TextUtils.isEmpty(this.beacon.getLinkUrl())) {
                targets++;
            }
            if (!TextUtils.isEmpty(this.beacon.getEventId())) {
                targets++;
            }
            if (!TextUtils.isEmpty(this.beacon.getTrendId())) {
                targets++;
            }
        }
        
        return targets == 1;
    }

    public BeaconModel getBeacon() {
        return this.beacon;
    }
}
