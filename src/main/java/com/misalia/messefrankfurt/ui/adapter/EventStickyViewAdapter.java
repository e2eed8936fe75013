/*
 * Extends the shared sticky list adapter so that Event items get their own row layout, built by
 * EventViewHolder from the primary color and the show-day and show-program flags. Any other
 * content falls through to the base adapter. View type 23 links getItemViewType to
 * onCreateViewHolder.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventViewHolder;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;

import java.util.List;

public class EventStickyViewAdapter extends ListContentStickyViewAdapter<Event> {

    private boolean showProgram;

    private boolean showDay;

    public EventStickyViewAdapter(MesseFrankfurtApp app, List<Event> list, IListContent.OnClickListener listener, int primary, int foreground) {
        super(app, list, listener, primary, foreground);
    }

    @Override
    public int getItemViewType(IListContent listItem) {
        if (listItem instanceof Event) {
            // 23 must match the check in onCreateViewHolder; any other value reaches the base
            // adapter's layouts.
            return 23;
        }
        return super.getItemViewType(listItem);
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 23) {
            View view = mInflater.inflate(R.layout.list_item_event, parent, false);
            // The flags are copied into each holder when it is created, so setShowDay and
            // setShowProgram affect only holders created after the call.
            return new EventViewHolder(view, colorPrimary, showDay, showProgram);
        }
        else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    public void setShowProgram(boolean showProgram) {
        this.showProgram = showProgram;
    }

    public void setShowDay(boolean showDay) {
        this.showDay = showDay;
    }
}
