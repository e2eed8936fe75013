package com.misalia.messefrankfurt.model;

/**
 * An entry of a list screen: its texts, the section it is shown under and the entity it stands
 * for.
 */
public interface IListContent {

    String getId();

    String getDisplayTitle();

    String getDisplaySubTitle();

    String getDisplayIconUrl();

    String getSortString();

    String getContentType();

    boolean matches(String query);

    String getSection();

    void setSection(String section);

    String getSyncKey();

    /**
     * The entity a wrapper entry stands for; a model that wraps nothing returns itself.
     */
    IListContent getItem();

    interface OnClickListener {
        void onListContentClick(IListContent content);

        void onListContentClick(String type, String value, IListContent content);
    }
}
