package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.SessionViewHolder;

import java.util.List;

/**
 * Sticky-header list of sessions, or of entries wrapping a session such as a speaker's sessions,
 * with the session row in the given layout. The day and the location, the row's subtitle, can be
 * left out when the list is sorted by them.
 */
public class SessionStickyViewAdapter<T extends IListContent> extends ListContentStickyViewAdapter<T> {

    private boolean mShowDay = true;

    private boolean mShowLocation = true;

    public SessionStickyViewAdapter(MesseFrankfurtApp app, List<T> list, IListContent.OnClickListener listener, int layout, int color) {
        super(app, list, listener, layout, color);
    }

    @Override
    public int getItemViewType(IListContent item) {
        // 30 is the session row type FavoriteStickyViewAdapter uses as well.
        if (item != null && "Session".equals(item.getContentType())) {
            return 30;
        }
        return super.getItemViewType(item);
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 30) {
            View view = mInflater.inflate(mLayout, parent, false);
            // The day flag is read when a holder is created, so it must be set before.
            return new SessionViewHolder(view, colorPrimary, mShowDay, true);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected void onBindViewHolder(ListItemViewHolder holder, int position, IListContent item) {
        super.onBindViewHolder(holder, position, item);

        if (holder instanceof SessionViewHolder && holder.mSubtitleView != null) {
            boolean showLocation = mShowLocation && !TextUtils.isEmpty(holder.mSubtitleView.getText());
            holder.mSubtitleView.setVisibility(showLocation ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowDay(boolean showDay) {
        mShowDay = showDay;
    }

    public void setShowLocation(boolean showLocation) {
        mShowLocation = showLocation;
    }
}
