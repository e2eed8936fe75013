package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Which news feeds are shown. Every feed is shown until switched off; feeds without a switch,
 * such as "blog", are always shown. mModified records whether a switch changed since the last
 * filter run.
 */
public class NewsFilter {

    private boolean facebook = true;
    private boolean twitter = true;
    private boolean instagram = true;
    private boolean pinterest = true;
    private boolean youTube = true;
    private boolean xing = true;

    private transient boolean mModified;

    public List<INews> getFilteredList(Collection<News> news) {
        List<INews> result = new ArrayList<INews>();
        for (News item : news) {
            if (item != null && isFilter(item.getType())) {
                result.add(item);
            }
        }
        mModified = false;
        return result;
    }

    /**
     * With byDate the newest come first and posts without a date last; otherwise the entries are
     * sorted by their sort string.
     */
    public static void sortNews(List<INews> news, final boolean byDate) {
        Collections.sort(news, (lhs, rhs) -> byDate
                ? SortUtils.compareDate(getDate(rhs), getDate(lhs))
                : SortUtils.compareTextNormalized(lhs.getSortString(), rhs.getSortString()));
    }

    private static Date getDate(INews news) {
        return news instanceof News ? ((News) news).getParsedDate() : null;
    }

    /**
     * Keeps the entries that match every word of the query, in their order. A null list gives
     * null and a query without words the list itself.
     */
    public static List<INews> getFilteredListBySearch(List<INews> news, String query) {
        String[] queries = SortUtils.splitWords(query);
        if (news == null || queries.length == 0) {
            return news;
        }

        List<INews> result = new ArrayList<INews>();
        for (INews item : news) {
            boolean matches = true;
            for (String word : queries) {
                if (!item.matches(word)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Unknown types, and null, count as switched on.
     */
    public boolean isFilter(String type) {
        if ("facebook".equals(type)) {
            return facebook;
        } else if ("twitter".equals(type)) {
            return twitter;
        } else if ("instagram".equals(type)) {
            return instagram;
        } else if ("pinterest".equals(type)) {
            return pinterest;
        } else if ("youtube".equals(type)) {
            return youTube;
        } else if ("xing".equals(type)) {
            return xing;
        }
        return true;
    }

    /**
     * Unknown types are ignored.
     */
    public void setFilter(String type, boolean checked) {
        if ("facebook".equals(type)) {
            setFacebook(checked);
        } else if ("twitter".equals(type)) {
            setTwitter(checked);
        } else if ("instagram".equals(type)) {
            setInstagram(checked);
        } else if ("pinterest".equals(type)) {
            setPinterest(checked);
        } else if ("youtube".equals(type)) {
            setYouTube(checked);
        } else if ("xing".equals(type)) {
            setXing(checked);
        }
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        if (this.facebook != facebook) {
            this.facebook = facebook;
            mModified = true;
        }
    }

    public boolean isTwitter() {
        return twitter;
    }

    public void setTwitter(boolean twitter) {
        if (this.twitter != twitter) {
            this.twitter = twitter;
            mModified = true;
        }
    }

    public boolean isInstagram() {
        return instagram;
    }

    public void setInstagram(boolean instagram) {
        if (this.instagram != instagram) {
            this.instagram = instagram;
            mModified = true;
        }
    }

    public boolean isPinterest() {
        return pinterest;
    }

    public void setPinterest(boolean pinterest) {
        if (this.pinterest != pinterest) {
            this.pinterest = pinterest;
            mModified = true;
        }
    }

    public boolean isYouTube() {
        return youTube;
    }

    public void setYouTube(boolean youTube) {
        if (this.youTube != youTube) {
            this.youTube = youTube;
            mModified = true;
        }
    }

    public boolean isXing() {
        return xing;
    }

    public void setXing(boolean xing) {
        if (this.xing != xing) {
            this.xing = xing;
            mModified = true;
        }
    }

    public boolean isModified() {
        return mModified;
    }
}
