/*
 * Binds speaker rows through the shared sticky-header adapter, then rewrites each subtitle from up
 * to three parts and loads the speaker picture as an event image. Both show flags are read on
 * every bind, so a change takes effect the next time a row is bound. The setters do not redraw by
 * themselves.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.SessionContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticky-header list of speakers. The subtitle joins the speaker's role in the session (author or
 * co-author), the company and the country; role and company can be left out.
 */
public class SessionContactStickyViewAdapter extends ListContentStickyViewAdapter<SessionContact> {

    /**
     * Company is shown by default, and the role only once setShowType(true) is called.
     */
    private boolean mShowCompany = true;

    private boolean mShowType;

    public SessionContactStickyViewAdapter(MesseFrankfurtApp app, List<SessionContact> list, IListContent.OnClickListener listener, int color) {
        super(app, list, listener, R.layout.list_item_event_contact, color);
    }

    @Override
    protected void onBindViewHolder(ListItemViewHolder holder, int position, IListContent item) {
        super.onBindViewHolder(holder, position, item);

        if (item instanceof SessionContact && holder.mSubtitleView != null) {
            SessionContact contact = (SessionContact) item;
            // Null or empty parts are dropped before joining, so a contact with no role but a
            // company and a country gets "company, country" with no stray separator. When all
            // parts are empty, the subtitle becomes empty.
            List<String> parts = new ArrayList<>();
            addPart(parts, mShowType ? contact.getType() : null);
            addPart(parts, mShowCompany ? contact.getCompany() : null);
            addPart(parts, contact.getCountry());
            holder.mSubtitleView.setText(TextUtils.join(", ", parts));
        }
    }

    private void addPart(List<String> parts, String part) {
        if (!TextUtils.isEmpty(part)) {
            parts.add(part);
        }
    }

    @Override
    protected void loadIcon(ImageView view, IListContent item) {
        // Speaker images are event images, as on the speaker's details page.
        String url = item.getDisplayIconUrl();
        if (!TextUtils.isEmpty(url)) {
            mApp.loadEventImageInto(url, view);
        } else {
            // Clears the picture so that a recycled row does not keep the previous speaker's
            // image.
            view.setImageDrawable(null);
        }
    }

    public void setShowCompany(boolean showCompany) {
        mShowCompany = showCompany;
    }

    public void setShowType(boolean showType) {
        mShowType = showType;
    }
}
