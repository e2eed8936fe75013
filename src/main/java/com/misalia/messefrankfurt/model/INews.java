package com.misalia.messefrankfurt.model;

/**
 * An entry of a news page: a feed item or an exhibitor's press release or job offer.
 */
public interface INews extends IListContent {

    /**
     * The feed, e.g. "facebook" or "blog", or the kind of exhibitor download.
     */
    String getType();
}
