package com.misalia.messefrankfurt.model;

import android.view.View;

/**
 * List row of a session, laid out like an event row; the session type takes the place of the
 * program.
 */
public class SessionViewHolder extends EventViewHolder {

    public SessionViewHolder(View view, int highlightColor, boolean showDay, boolean showCategory) {
        super(view, highlightColor, showDay, showCategory);
    }

    @Override
    public void bindToItem(IListContent item, int viewType, IListContent.OnClickListener listener, boolean showFavorite, String adLabelText, int adLabelTextColor, int adLabelBackgroundColor) {
        super.bindToItem(item, viewType, listener, showFavorite, adLabelText, adLabelTextColor, adLabelBackgroundColor);
        // Wrapped entries, such as a speaker's sessions, are bound with the session they wrap.
        IListContent content = (item != null) ? item.getItem() : null;
        if (content instanceof Session) {
            Session session = (Session) content;
            bindSchedule(session.getStartDay(), session.getStartTime(), session.getEndTime(), session.getCategory());
        }
    }
}
