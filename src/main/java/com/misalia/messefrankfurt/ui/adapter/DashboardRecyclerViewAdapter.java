/*
 * Lays out the dashboard tiles as a grid of icon-and-title cells and also acts as a download
 * listener that drives a progress bar on the audio guide tile. Each holder is sized once, when it
 * is created, by sharing the height of the frame (or the parent) among the visible rows, never
 * below the minimum dimension. Binding picks an icon by item key and shows a badge only for the
 * connect key. It also records the audio guide holder in mProgressUpdater, which completeProgress
 * later updates or hides. Download failures go to MainActivity as a notification.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;

import java.util.List;

public class DashboardRecyclerViewAdapter extends RecyclerView.Adapter<DashboardRecyclerViewAdapter.DashboardViewHolder> implements DataDownloadManager.DataDownloadListener {

    private final Activity mContext;
    private final List<DashboardItem> mValues;
    private final DashboardFragment.OnDashboardItemClickListener mListener;
    private DataDownloadManager mDownloadManager;
    /**
     * The holder last bound to the audio_guide key; onBindViewHolder clears it when that holder is
     * rebound to another key, so progress only reaches the tile now showing the audio guide.
     */
    private ProgressUpdater mProgressUpdater;
    /**
     * Pixel floor for tile height, read once from dashboard_item_min_height so short frames or
     * many rows cannot shrink tiles below it.
     */
    private  int mMinHeight;
    private int mForeColor;
    private int mPrimary;
    /**
     * View whose height is divided among the rows; if still null, the first onCreateViewHolder
     * stores the RecyclerView parent here and keeps it.
     */
    private View frame;
    private int orientation;

    public DashboardRecyclerViewAdapter(Activity context, List<DashboardItem> items, DashboardFragment.OnDashboardItemClickListener listener, int foreColor, int primary) {
        mContext = context;
        mValues = items;
        mListener = listener;
        mMinHeight = context.getResources().getDimensionPixelSize(R.dimen.dashboard_item_min_height);
        mForeColor = foreColor;
        mPrimary = primary;
    }

    /**
     * Takes effect only for holders created afterwards, because each holder's height is fixed in
     * onCreateViewHolder and the parent fallback is stored only while this is null.
     */
    public void setFrameLayout(View frame) {
        this.frame = frame;
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);

        if (frame == null) {
            frame = parent;
        }

        // Before the frame is laid out its height is 0, and the tile then keeps the height from
        // the layout file.
        if(frame.getHeight() > 0) {
            // Example: portrait with 7 items gives 2 columns, 7 / 2 = 3.5, plus 0.8 is 4.3,
            // truncated to 4 rows (cap 5); a 1000 px frame yields 250 px tiles. Adding 0.8 rounds
            // up only fractions above about 0.2.
            float itemsInRow = (float)getItemCount() / (float)getColumnCount();
            int verticalRows = Math.min(getMaxRowCount(), (int) (itemsInRow + 0.8f));

            // Columns never exceed the item count, so itemsInRow is at least 1 and verticalRows at
            // least 1 whenever there are items.
            int height = frame.getHeight() / verticalRows;

            view.getLayoutParams().height = Math.max(mMinHeight, height);
        }
        return new DashboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DashboardViewHolder holder, final int position) {
        // Stored on the holder because the click listener reads it at click time rather than
        // capturing the position.
        holder.mItem = mValues.get(position);

        holder.mIconView.setColorFilter(mForeColor);
        holder.mTextView.setTextColor(mForeColor);

        holder.mTextView.setText(mValues.get(position).getTitle());

        // A recycled holder stops receiving progress updates and shows no bar until bound to the
        // audio guide key again.
        if (mProgressUpdater == holder) {
            mProgressUpdater = null;
        }
        holder.hideProgressBar();

        // Set for keys the switch does not know; those tiles get the generic link icon. A
        // non-empty item icon further down can still replace any of these drawables.
        boolean setDefault = false;
        switch (mValues.get(position).getKey()) {
            case "exhibitor":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_exhibitor);
                break;
            case "ground_plan":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_map);
                break;
            case "watch_list":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_favourites);
                break;
            case "events":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_events);
                break;
            case "scanner":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_scanner);
                break;
            case "specials":
                holder.mIconView.setImageResource(R.drawable.ic_menu_trends);
                break;
            case "near":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_nearby);
                break;
            case "downloads":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_downloads);
                break;
            case "audio_guide":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_audioguide);
                holder.mProgressBar.setVisibility(View.VISIBLE);
                // Only the most recently bound audio guide holder receives progress; an earlier
                // one is simply replaced.
                mProgressUpdater = holder;
                break;
            case "news":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_news);
                break;
            case "layar":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_layar);
                break;
            case "trends":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_trends);
                break;
            case "job_offers":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_joboffer);
                break;
            case "sessions":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_conference_program);
                break;
            case "connect":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_connect);
                break;
            default:
                setDefault = true;
                break;
        }

        if (setDefault) {
            holder.mIconView.setImageResource(R.drawable.ic_dashboard_link);
        }

        // The badge swaps the tile colors: it is drawn in the foreground color with its text in
        // the primary color.
        if("connect".equals(mValues.get(position).getKey())) {
            holder.mBeta.setVisibility(View.VISIBLE);
            holder.mBeta.setBackgroundColor(mForeColor);
            holder.mBeta.setTextColor(mPrimary);
        }
        else {
            holder.mBeta.setVisibility(View.GONE);
        }

        // A non-empty icon supplied with the item takes precedence over the key-based drawable; it
        // is handed to the app's loadLogoInto when the activity yields an app instance.
        if (!TextUtils.isEmpty(holder.mItem.getIcon())) {
            MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(mContext);
            if (app != null) {
                app.loadLogoInto(holder.mItem.getIcon(), holder.mIconView);
            }
        }

        // Reads holder.mItem when tapped, so after a rebind the tap reports the new item.
        holder.mView.setOnClickListener(view -> {
            if (null != mListener) {
                mListener.onDashboardItemClick(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public int getColumnCount() {
        // Portrait uses 2 columns for up to 8 items and 3 beyond that, landscape 5, never more
        // than the item count; for example 4 items in landscape give 4 columns.
        return Math.min(isPortrait() ? (getItemCount() <= 8) ? 2 : 3 : 5, getItemCount());
    }

    /**
     * Caps the rows counted when sizing tiles, so with more rows the tiles keep the capped height
     * instead of shrinking further.
     */
    public int getMaxRowCount() {
        return isPortrait() ? 5 : 3;
    }

    public boolean isPortrait() {
        // A null context is treated as landscape, which selects the landscape column and row
        // limits.
        return mContext != null && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void setOrientation(int ori) {
        orientation = ori;
    }

    @Override
    public void completeProgress(int value) {
        if (mProgressUpdater != null) {
            if (value < 100) {
                mProgressUpdater.showProgressBar();
                mProgressUpdater.updateProgress(value);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (mProgressUpdater != null) {
                            mProgressUpdater.hideProgressBar();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onProgress(String url, int progress) {

    }

    @Override
    public void onDownloadFailed(String url) {
        // Only a MainActivity host can show the notification; for any other host the failure is
        // ignored.
        if (mContext instanceof MainActivity) {
            ((MainActivity)mContext).showNotification(url);
        }
    }

    @Override
    public void onDownloadFinished(String url) {
    }

    /**
     * Implemented by the tile holder so the adapter can push download progress to one tile without
     * touching its views directly.
     */
    public interface ProgressUpdater {
        void updateProgress(int progress);
        void showProgressBar();
        void hideProgressBar();
    }

    public class DashboardViewHolder extends RecyclerView.ViewHolder implements ProgressUpdater {

        public final View mView;

        public final ImageView mIconView;
        public final TextView mTextView;
        public final ProgressBar mProgressBar;
        public final TextView mBeta;
        /**
         * Replaced on every bind; the click listener and the toString label both rely on it being
         * current.
         */
        public DashboardItem mItem;

        public DashboardViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = view.findViewById(R.id.logo);
            mTextView = view.findViewById(R.id.text);
            mProgressBar = view.findViewById(R.id.progressBar);
            mBeta = view.findViewById(R.id.beta_badge);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText() + "'";
        }

        /**
         * mProgressBar is null when the inflated layout has no progressBar id; each of these
         * methods then does nothing.
         */
        @Override
        public void updateProgress(int value) {
            if (mProgressBar != null) {
                mProgressBar.setProgress(value);
            }
        }

        @Override
        public void showProgressBar() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void hideProgressBar() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
