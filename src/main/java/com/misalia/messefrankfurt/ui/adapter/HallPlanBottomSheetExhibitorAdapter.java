package com.misalia.messefrankfurt.ui.adapter;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;

import java.util.List;

/**
 * The exhibitors of the booth selected on a hall plan, under headers for main exhibitor,
 * co-exhibitors and represented exhibitors. Entries with the section "no_section" get no header.
 */
public class HallPlanBottomSheetExhibitorAdapter extends ListContentStickyViewAdapter<IListContent> {

    public HallPlanBottomSheetExhibitorAdapter(MesseFrankfurtApp app, List<IListContent> list, IListContent.OnClickListener listener, int layout, int color) {
        super(app, list, listener, layout, color);
    }

    @Override
    public long getHeaderId(int position) {
        IListContent item = getItem(position);
        if (item != null && "no_section".equals(item.getSection())) {
            return -1;
        }
        return super.getHeaderId(position);
    }
}
