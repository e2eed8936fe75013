package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.Date;

/**
 * A post of one of the fair's news feeds, read with Gson from the JSON stored in the news table.
 * type names the feed, e.g. "facebook" or "blog"; date uses the event date format.
 */
public class News extends AbstractBaseModel implements INews {

    public static final String TAG = "News";

    private String id;
    private String type;
    private String title;
    private String text;
    private String image;
    private String link;
    private String date;

    private transient Date mDate;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    /**
     * Parsed once; null when the post has no readable date.
     */
    public Date getParsedDate() {
        if (mDate == null && date != null) {
            mDate = GsonUtils.getInstance().parseDate(date);
        }
        return mDate;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        return text;
    }

    @Override
    public String getDisplayIconUrl() {
        return image;
    }

    @Override
    public String getContentType() {
        return TAG;
    }
}
