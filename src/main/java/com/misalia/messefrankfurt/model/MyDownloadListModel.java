/*
 * Groups one exhibitor's videos and downloads into a single list entry. Callers build it with the
 * exhibitor and an id, then feed items through addVideo and addDownload. The display methods read
 * from that state: the title and icon come from the exhibitor, and the subtitle counts both lists
 * together.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;

public class MyDownloadListModel extends AbstractBaseModel {
    private static String Tag = "MY_DOWNLOAD_MODEL";
    private String id;

    /**
     * Only an Exhibitor gives a title or an icon; any other IListContent here makes those methods
     * return null.
     */
    private IListContent exhibitor;
    private ArrayList<IListContent> videos;
    private ArrayList<IListContent> downloads;

    /**
     * Constructor
     *
     * @param exhibitor - pass exhibitor
     * @param id - the id of this model
     */
    public MyDownloadListModel(IListContent exhibitor, String id) {
        this.exhibitor = exhibitor;
        this.id = id;

        this.videos = new ArrayList<>();
        this.downloads = new ArrayList<>();
    }

    /**
     * The lists are created in the constructor and never reassigned, so this null check and the
     * one in addDownload always pass.
     */
    public void addVideo(Video video) {
        if (videos != null) {
            // add the video to the video list
            videos.add(video);
        }
    }

    public void addDownload(Download download) {
        if (downloads != null) {
            // add the download to the download list
            downloads.add(download);
        }
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes also change the count in
     * getDisplaySubTitle.
     */
    public ArrayList<IListContent> getVideos() {
        return videos;
    }

    public ArrayList<IListContent> getDownloads() {
        return downloads;
    }

    @Override
    public String getDisplayTitle() {
        String title = null;
        if (exhibitor instanceof Exhibitor) {
            title = ((Exhibitor) exhibitor).getName();
        }
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        String subtitle = null;
        if(videos != null && downloads != null) {
            // Plural only when the sum is above one. For example, 2 videos and 1 download give "3
            // Downloads", 1 in total gives "1 Download", and 0 gives "0 Download".
            if(videos.size() + downloads.size() > 1)
            {
                subtitle = videos.size() + downloads.size() + " Downloads";
            }else {
                subtitle = videos.size() + downloads.size() + " Download";
            }
        }
        return subtitle;
    }

    @Override
    public String getDisplayIconUrl() {
        if (exhibitor instanceof Exhibitor) {
            return exhibitor.getDisplayIconUrl();
        } else {
            return null;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Unlike the title and icon, the id is taken from any IListContent, not only from an
     * Exhibitor.
     */
    public String getExhibitorId() {
        return (exhibitor != null ?  exhibitor.getId() : null);
    }

    @Override
    public String getContentType() {
        return Tag;
    }
}
