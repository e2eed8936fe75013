/*
 * Shows a mixed favourites list in which Event and Session entries get their own row layouts,
 * while other content uses the base sticky adapter. getItemViewType maps the content-type string
 * to view type 23 or 30, and onCreateViewHolder builds the matching holder. Before binding,
 * wrapper entries of type Exhibitor, Event or Session are unwrapped to their inner item. In
 * reorder mode the favourite icon is swapped for a reorder handle.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.EventViewHolder;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.SessionViewHolder;

import java.util.List;

public class FavoriteStickyViewAdapter extends ListContentStickyViewAdapter<IListContent> {

    private MesseFrankfurtApp mApp;

    private boolean mShowDay, mShowProgram;

    private boolean reorderEnabled;

    public FavoriteStickyViewAdapter(MesseFrankfurtApp app, List<IListContent> list, IListContent.OnClickListener listener, int primary, int foreground) {
        super(app, list, listener, primary, foreground);
        mApp = app;
    }

    public void setShowDay(boolean show) {
        this.mShowDay = show;
    }

    public void setShowProgram(boolean show) {
        this.mShowProgram = show;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 23) {
            View view = mInflater.inflate(R.layout.list_item_event, parent, false);
            return new EventViewHolder(view, colorPrimary, mShowDay, mShowProgram);
        }
        else if (viewType == 30) {
            View view = mInflater.inflate(R.layout.list_item_session, parent, false);
            // Sessions always get true as the last flag, whatever mShowProgram holds; only the day
            // flag follows the setter.
            return new SessionViewHolder(view, colorPrimary, mShowDay, true);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(IListContent item) {

        // The codes 23 and 30 must match onCreateViewHolder; a null item or any other content type
        // falls to the base adapter.
        if (item != null && "Event".equals(item.getContentType())) {
            return 23;
        } else if (item != null && "Session".equals(item.getContentType())) {
            return 30;
        } else {
            return super.getItemViewType(item);
        }
    }

    @Override
    protected void onBindViewHolder(ListItemViewHolder holder, int position, IListContent contentItem) {

        // Unwraps only when an inner item exists, so the base bind works on the actual exhibitor,
        // event or session rather than on the favourite entry.
        if (contentItem != null && contentItem.getItem() != null) {
            String type = contentItem.getContentType();
            if ("Exhibitor".equals(type) || "Event".equals(type) || "Session".equals(type)) {
                contentItem = contentItem.getItem();
            }
        }

        super.onBindViewHolder(holder, position, contentItem);

        // Runs after the base bind so it overrides whatever favourite image the base set; toggling
        // reorderEnabled changes rows only when they are bound again.
        if (reorderEnabled) {
            holder.setFavoriteImageResource(R.drawable.ic_list_row_reorder, colorPrimary, null);
        }
    }

    public void setReorderEnabled(boolean enabled) {
        reorderEnabled = enabled;
    }
}
