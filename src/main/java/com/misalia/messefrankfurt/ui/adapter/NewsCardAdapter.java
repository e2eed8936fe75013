package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.News;

import java.util.List;

/**
 * Cards of news posts and of exhibitors' press releases and job offers: picture, title and
 * subtitle. For an exhibitor entry the subtitle is the exhibitor, and a tap on it is passed on as
 * onListContentClick(exhibitorId, name, entry); a tap on the row's right icon, the download icon
 * of a job offer, goes to the icon listener.
 */
public class NewsCardAdapter extends ListContentStickyViewAdapter<INews> {

    private final ListContentRecyclerViewAdapter.OnIconClickListener mIconClickListener;

    public NewsCardAdapter(MesseFrankfurtApp app, List<INews> list, IListContent.OnClickListener listener, int layout, int color) {
        this(app, list, listener, layout, color, null);
    }

    public NewsCardAdapter(MesseFrankfurtApp app, List<INews> list, IListContent.OnClickListener listener, int layout, int color,
                           ListContentRecyclerViewAdapter.OnIconClickListener iconClickListener) {
        super(app, list, listener, layout, color);
        mIconClickListener = iconClickListener;
    }

    @Override
    protected void onBindViewHolder(ListItemViewHolder holder, int position, IListContent item) {
        super.onBindViewHolder(holder, position, item);

        final ExhibitorDownload download = (item instanceof ExhibitorDownload) ? (ExhibitorDownload) item : null;
        if (holder.mSubtitleView != null) {
            if (download != null && mListener != null) {
                holder.mSubtitleView.setOnClickListener(v -> mListener.onListContentClick(download.getExhibitorId(), download.getDisplaySubTitle(), download));
            } else {
                // A recycled row must not keep the exhibitor link of an earlier entry.
                holder.mSubtitleView.setOnClickListener(null);
                holder.mSubtitleView.setClickable(false);
            }
        }

        View iconRight = holder.mView.findViewById(R.id.icon_right);
        if (iconRight != null) {
            iconRight.setOnClickListener(v -> {
                if (mIconClickListener != null && download != null) {
                    mIconClickListener.onIconClick(download);
                }
            });
        }
    }

    @Override
    protected void loadIcon(ImageView view, IListContent item) {
        // Posts of the news feeds have pictures, exhibitor entries the exhibitor's logo.
        String url = item.getDisplayIconUrl();
        if (item instanceof News && !TextUtils.isEmpty(url)) {
            FairConfiguration config = mApp.getFairConfiguration();
            mApp.loadImageInto(config != null ? config.buildImageUrl(url) : url, view);
        } else {
            super.loadIcon(view, item);
        }
    }
}
