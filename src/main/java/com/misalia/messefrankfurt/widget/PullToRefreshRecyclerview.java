/*
 * Adds a pull-down-to-refresh gesture to a RecyclerView whose adapter is a
 * ListContentStickyViewAdapter. Dragging down while the list is at its top inserts or grows a
 * "Syncing" SpecialListContent row at mPosition, and releasing after a far enough drag calls the
 * OnPullDownToSyncListener. The caller then calls startSync, which puts the row in syncing mode,
 * and syncHasFinished, which shows a status message and removes the row after five seconds;
 * removeSync drops it at once. The flags isSyncing, syncIsFinishing, pullToRefreshIsVisible and
 * isRemoved are shared by the touch handler and the posted adapter updates and decide which of
 * them may act.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;

public class PullToRefreshRecyclerview extends RecyclerView implements View.OnTouchListener {


    /**
     * Listener which is called when the list is pulled down far enough and released
     */

    public interface OnPullDownToSyncListener {
        /**
         * Called when the pull down gesture should start a sync.
         */
        void startSync();
    }

    private OnPullDownToSyncListener mPullDownToSyncListener;

    /**
     * Touch Y where the current pull started; 0 also means not set, so the next move event anchors
     * there.
     */
    private float mStartYPosition;


    /**
     * Current pull height in pixels, half the drag distance capped at mMaxHeight; set to -1 once a
     * sync has been triggered.
     */
    private int mCurrentHeight;

    /**
     * Static, so every instance shares it and each constructor overwrites it; it is the pull
     * height needed to trigger a sync.
     */
    private static int mMaxHeight = 200;

    /**
     * Adapter position at which setTopContent inserts the sync row.
     */
    private int mPosition = 0;

    private SpecialListContent mSyncInfoItem;

    private boolean isSyncing;

    private boolean syncIsFinishing;

    private ListContentStickyViewAdapter mAdapter;

    private Context mContext;

    /**
     * Set by removeSync so that a pending delayed removal from syncHasFinished does nothing;
     * showSync clears it again.
     */
    private boolean isRemoved = false;

    /**
     * True while the sync row is shown; lets onTouch skip posting hideSync when a row is visible.
     */
    private boolean pullToRefreshIsVisible;



    public void setPullToRefreshViewPosition(int position){
        Log.i("TopContent","setting position");
        mPosition = position;
    }





    public PullToRefreshRecyclerview(Context context) {
        super(context);
        mContext = context;
        // getDimension returns pixels, so the trigger height scales with density. Change
        // animations get zero duration so the row resizing on each move redraws at once.
        mMaxHeight = (int) context.getResources().getDimension(R.dimen.list_item_height);
        this.setOnTouchListener(this);

        RecyclerView.ItemAnimator animator = this.getItemAnimator();
        if ((animator != null)) {
            animator.setChangeDuration(0);
        }

    }

    public PullToRefreshRecyclerview(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        mMaxHeight = (int) context.getResources().getDimension(R.dimen.list_item_height);
        this.setOnTouchListener(this);

        RecyclerView.ItemAnimator animator = this.getItemAnimator();
        if ((animator != null)) {
            animator.setChangeDuration(0);
        }
    }

    public PullToRefreshRecyclerview(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        mContext = context;
        mMaxHeight = (int) context.getResources().getDimension(R.dimen.list_item_height);
        this.setOnTouchListener(this);

        RecyclerView.ItemAnimator animator = this.getItemAnimator();
        if ((animator != null)) {
            animator.setChangeDuration(0);
        }
    }


    /**
     * A negative dy means the list scrolled toward its top; clearing the anchor makes the next
     * move event begin a new pull at its own position.
     */
    @Override
    public void onScrolled(int dx, int y){
        super.onScrolled(dx,y);
        if (y < 0){
            mStartYPosition = 0;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        // With no listener, or while a sync is running or finishing, every touch is left to the
        // list untouched.
        if (mPullDownToSyncListener != null && !syncIsFinishing && !isSyncing) {


            // Stays -1 for non-linear layout managers, which passes the firstVisible <= 0 check
            // below and leaves the decision to isTopOnList.
            int firstVisible = -1;
            if (this.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.getLayoutManager();
                if (linearLayoutManager != null) {
                    firstVisible =  linearLayoutManager.findFirstVisibleItemPosition();
                }
            }


            boolean isTopOnList;

            View topChild = getChildAt(0);
            if (topChild != null) {
                int topMargin = 0;
                if (topChild.getLayoutParams() instanceof RecyclerView.LayoutParams){
                    topMargin = ((RecyclerView.LayoutParams) topChild.getLayoutParams()).topMargin;
                }
                // Both sides are in the list's own coordinates; a decoration above the row, such as
                // a section header, belongs to it.
                isTopOnList = (getLayoutManager().getDecoratedTop(topChild) - topMargin) <= getPaddingTop();
            } else {
                // No child means that the list is empty
                isTopOnList = this.getChildCount() == 0;
            }

            if ((firstVisible <= 0 && isTopOnList && !isSyncing)) {

                int action = motionEvent.getAction();

                // Returning true keeps this DOWN away from the RecyclerView's own onTouchEvent
                // while the list sits at its top.
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.i("Action","Down");
                    mStartYPosition = motionEvent.getY();
                    return true;

                } else if (action == MotionEvent.ACTION_MOVE) {
                    Log.i("Action","Move");

                    float yPosition = motionEvent.getY();

                    if (mStartYPosition == 0) {
                        mStartYPosition = yPosition;
                    }
                    Log.i("Action","Startposition: " + mStartYPosition);
                    Log.i("Action","Y-Position: " + yPosition);

                    if (yPosition > mStartYPosition) {

                        Log.i("Action","mCurrentHeight: " + mCurrentHeight);

                        // The cast applies before the division, so the drag is cut to whole pixels
                        // and then halved toward zero: start 100 and y 351 give (int)(-251) / -2 =
                        // 125.
                        mCurrentHeight = (int) (mStartYPosition - yPosition) / -2;

                        if (mCurrentHeight > mMaxHeight) {
                            mCurrentHeight = mMaxHeight;
                        }

                        // A drag under 2 px gives 0 and shows nothing; otherwise the row is shown
                        // or resized to the current height and the move is consumed.
                        if (mCurrentHeight > 0) {
                            String syncCommand;
                            if (mContext != null) {
                                syncCommand = mContext.getString(R.string.watchlist_pull_down_command);
                            } else {
                                syncCommand ="Pull down to refresh";
                            }
                            showSync(syncCommand, mCurrentHeight, false);
                            return true;
                        }
                    }

                } else if (action == MotionEvent.ACTION_UP) {

                    Log.i("Action","UP");
                    mStartYPosition = 0;
                    // Only a pull that reached the cap starts a sync. Setting -1 makes a later
                    // release with no movement take the else branch instead of triggering again.
                    if ((mCurrentHeight >= mMaxHeight)) {

                        if (mPullDownToSyncListener != null) {

                            Log.i("Action","Syncing");
                            mPullDownToSyncListener.startSync();
                            mCurrentHeight = -1;
                            return true;
                        }
                    } else {
                        hideSync();
                    }
                }
            }

            // Any other event while no row is visible still posts hideSync, which only removes a
            // "Syncing" row that is not in syncing mode.
            if (!isSyncing && !pullToRefreshIsVisible) {
                hideSync();
            }
        }
        return false;
    }

    /**
     * Runs its work on the UI thread through post, so it may be called from a background sync. It
     * acts only when the adapter's sync item is a "Syncing" SpecialListContent; syncIsFinishing
     * then blocks new pulls for 5000 ms until the row is removed and the flags are cleared, unless
     * removeSync ran in between.
     */
    public void syncHasFinished(final String statusMessage) {
        this.post(() -> {

            if (mAdapter == null && (getAdapter() != null && getAdapter() instanceof ListContentStickyViewAdapter)){
                mAdapter = (ListContentStickyViewAdapter) getAdapter();
            }
            if (mAdapter != null) {
                IListContent syncInfo = mAdapter.getSyncItem();
                if (syncInfo instanceof SpecialListContent && syncInfo.getContentType().equals("Syncing")) {
                    SpecialListContent specialListContent = (SpecialListContent) syncInfo;
                    specialListContent.setTitle(statusMessage);
                    specialListContent.setSyncFinished(true);
                    mAdapter.notifySyncItemChanged();
                    syncIsFinishing = true;

                    postDelayed(() -> {
                        if (!isRemoved) {
                            mAdapter.removeSyncItem();
                            isSyncing = false;
                            pullToRefreshIsVisible = false;
                            syncIsFinishing = false;
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Removes the row after a cancelled pull; a row already in syncing mode is kept so a running
     * sync stays visible.
     */
    private void hideSync() {
        this.post(() -> {
            if (mAdapter == null && (getAdapter() != null && getAdapter() instanceof ListContentStickyViewAdapter)){
                mAdapter = (ListContentStickyViewAdapter) getAdapter();
            }
            if (mAdapter != null) {
                IListContent syncInfo = mAdapter.getSyncItem();
                if (syncInfo instanceof SpecialListContent && syncInfo.getContentType().equals("Syncing")) {

                    SpecialListContent specialListContent = (SpecialListContent) syncInfo;
                    if (!specialListContent.isSyncing()) {
                        specialListContent.setSize(0);
                        mAdapter.removeSyncItem();
                        pullToRefreshIsVisible = false;
                    }
                }
            }
        });
    }

    /**
     * Acts only when a posted update has already captured the adapter; it removes the row at once
     * and sets isRemoved so the delayed removal in syncHasFinished is skipped.
     */
    public void removeSync(){
        if (mAdapter != null) {
            mAdapter.removeSyncItem();
            isSyncing = false;
            pullToRefreshIsVisible = false;
            syncIsFinishing = false;
            isRemoved = true;
        }
    }


    /**
     * isSyncing is set synchronously, so touch handling stops before the posted showSync runs; the
     * row is shown 50 px shorter than the trigger height.
     */
    public void startSync(String statusMessage) {
        isSyncing = true;
        showSync(statusMessage, mMaxHeight - 50, true);
    }


    /**
     * Updates an existing "Syncing" row or inserts a new one at mPosition, then refreshes the
     * whole adapter.
     */
    private void showSync(final String statusMessage, final int size, final boolean startSync) {

        isRemoved = false;
        this.post(() -> {

            if ((getAdapter() != null && getAdapter() instanceof ListContentStickyViewAdapter)){
                mAdapter = (ListContentStickyViewAdapter) getAdapter();
            }

            if (mAdapter != null) {

                IListContent syncInfo = mAdapter.getSyncItem();
                if (syncInfo instanceof SpecialListContent && syncInfo.getContentType().equals("Syncing")) {
                    Log.i("mCurrentHeight","adjusting");
                    SpecialListContent specialListContent = (SpecialListContent) syncInfo;

                    // A row already in syncing mode is never resized or retitled, so late pull
                    // updates cannot shrink a running sync.
                    if (specialListContent.isSyncing())
                    {
                        return;
                    }
                    specialListContent.setIsSyncing(startSync);
                    specialListContent.setSize(size);
                    specialListContent.setTitle(statusMessage);

                } else {

                    Log.i("mCurrentHeight", "renewing");
                    // A row created by a pull gets no size here; the next move event finds it and
                    // sets the size through the branch above.
                    mSyncInfoItem = new SpecialListContent(statusMessage, "Syncing");

                    mAdapter.setTopContent(mPosition,mSyncInfoItem);
                    if (startSync) {
                        mSyncInfoItem.setIsSyncing(startSync);
                        mSyncInfoItem.setSize(size);
                    }
                    Log.i("TopContent", "is added");
                }
                pullToRefreshIsVisible = true;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Trigger height in pixels, the value last written by a constructor.
     */
    public static int getMaxHeight() {
        return mMaxHeight;
    }

    public SpecialListContent getSyncInfoItem() {
        return mSyncInfoItem;
    }

    public void setPullDownToSyncListener(OnPullDownToSyncListener pullDownToSyncListener) {
        mPullDownToSyncListener = pullDownToSyncListener;
    }

    public void removePullDownToSyncListener() {
        mPullDownToSyncListener = null;
    }

}
