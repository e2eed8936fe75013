/*
 * Binds the sync status row of a list, shown while content or the watchlist synchronises. The
 * constructor looks up the progress spinner, the finished icon and the message text, and tints the
 * spinner white. bindToItem then switches between two states based on the item: finished with a
 * message, which shows a success or warning icon at a near-full height, or in progress/idle, which
 * shows a spinner at the item's own size. Holders are recycled, so every bind must set each view's
 * state explicitly.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

public class SyncViewHolder extends ListItemViewHolder {

    public static int VIEW_TYPE_SYNC = 99;

    private final View mView;
    private final ProgressBar mSyncProgress;
    private final ImageView mSyncFinished;
    private final TextView mSyncMessage;
    private final Drawable mDefaultFinishedIcon;

    private final MesseFrankfurtApp mApp;

    public SyncViewHolder(View view, int viewType, MesseFrankfurtApp app) {
        super(view, viewType);

        mView = view;
        mSyncProgress = (ProgressBar) view.findViewById(R.id.sync_progress);
        // MULTIPLY with white keeps the drawable's own colours and alpha; the null checks allow
        // layouts without a spinner.
        if(mSyncProgress!=null){
            Drawable progress = mSyncProgress.getIndeterminateDrawable();
            if(progress!=null)
                progress.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        mSyncFinished = (ImageView) view.findViewById(R.id.sync_finished);
        // The layout's original icon is kept so a recycled holder that showed the warning icon can
        // be switched back on success.
        mDefaultFinishedIcon = mSyncFinished != null ? mSyncFinished.getDrawable() : null;
        mSyncMessage = (TextView) view.findViewById(R.id.sync_message);

        mApp = app;
    }

    @Override
    public void bindToItem(IListContent item, int pos, IListContent.OnClickListener listener, boolean contextMode) {
        // Items of any other kind are ignored, leaving the views as they were.
        if (item instanceof SpecialListContent && item.getContentType().equals("Syncing")) {

            final String msg = item.getDisplayTitle();
            int height = 0;

            if (((SpecialListContent) item).isSyncFinished() && msg != null) {
                // INVISIBLE keeps the spinner's space in the layout, unlike GONE in the other
                // branch.
                mSyncProgress.setVisibility(View.INVISIBLE);

                mSyncFinished.setVisibility(View.VISIBLE);
                // Success means the message equals one of two fixed string resources. Without an
                // app instance neither icon branch runs, and the previous icon stays.
                boolean success = mApp != null
                        && (msg.equals(mApp.getString(R.string.watchlist_sync_success))
                            || msg.equals(mApp.getString(R.string.content_up_to_date)));
                if (mApp != null && !success) {
                    mSyncFinished.setImageDrawable(mApp.getDrawable(R.drawable.ic_merkliste_warning));
                } else if (success) {
                    mSyncFinished.setImageDrawable(mDefaultFinishedIcon);
                }

                // The finished row fills the pull-to-refresh area minus 50 pixels. For example, a
                // max height of 300 gives a row 250 pixels tall.
                height = PullToRefreshRecyclerview.getMaxHeight() -50;
                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            } else {
                // While syncing or idle, the row's height comes from the item itself, so a size of
                // 0 collapses the row.
                height = ((SpecialListContent) item).getSize();

                if (((SpecialListContent) item).isSyncing()) {
                    mSyncProgress.setVisibility(View.VISIBLE);
                } else {
                    mSyncProgress.setVisibility(View.GONE);
                }
                mSyncFinished.setVisibility(View.GONE);

                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }

            mSyncMessage.setText(msg);
        }
    }
}
