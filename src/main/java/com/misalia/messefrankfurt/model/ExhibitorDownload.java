package com.misalia.messefrankfurt.model;

/**
 * A press release or job offer of an exhibitor: one of its downloads with the exhibitor's name and
 * logo. type is "press_release" or "job_offer"; folderName is the section it is first listed
 * under.
 */
public class ExhibitorDownload extends AbstractBaseModel implements INews {

    private final String name;
    private final String logo;
    private final Download download;
    private final String exhibitorId;
    private final String type;

    public ExhibitorDownload(String name, String logo, Download download, String folderName, String exhibitorId, String type) {
        this.name = name;
        this.logo = logo;
        this.download = download;
        setSection(folderName);
        this.exhibitorId = exhibitorId;
        this.type = type;
    }

    public Download getDownload() {
        return download;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return download != null ? download.getId() : null;
    }

    @Override
    public String getDisplayTitle() {
        return download != null ? download.getTitle() : null;
    }

    @Override
    public String getDisplaySubTitle() {
        return name;
    }

    @Override
    public String getDisplayIconUrl() {
        return logo;
    }

    /**
     * Stored and listed in my downloads like any other download.
     */
    @Override
    public String getContentType() {
        return Download.TAG;
    }
}
