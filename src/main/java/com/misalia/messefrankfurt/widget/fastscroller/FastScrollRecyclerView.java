/*
 * Keeps the fast-scroll thumb in step with the list through four pieces of shared state:
 * mThumbTop, mThumbVisible, mDraggingThumb and mSection. During normal scrolling, onScrolled
 * places the thumb and starts the hide timer. A touch-down on the shown thumb makes
 * dispatchTouchEvent route the rest of the gesture to dragThumbTo, which moves both thumb and list
 * and looks up the section. draw then paints the thumb and popup over the finished list from that
 * state.
 */
package com.misalia.messefrankfurt.widget.fastscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

/**
 * Pull-to-refresh list with a fast-scroll thumb at its right edge. The thumb shows while the list
 * scrolls and hides a moment after; dragging it jumps through the list and shows a popup with the
 * section of the item it points at. In reorder mode there is no thumb, so the rows keep the whole
 * width for their drag handles.
 */
public class FastScrollRecyclerView extends PullToRefreshRecyclerview {

    /**
     * Milliseconds, as postDelayed takes them; the thumb hides this long after the last scroll or
     * after the finger lifts.
     */
    private static final int HIDE_DELAY = 1500;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the thumb and then the popup in each draw, so no rectangle is allocated per
     * frame.
     */
    private final RectF mRect = new RectF();

    private int mThumbColor = Color.GRAY;
    private int mPopupBgColor = Color.GRAY;
    private boolean mReorderModeEnabled;

    private float mThumbWidth;
    private float mThumbHeight;
    private float mTouchWidth;
    private float mPopupSize;
    private float mPopupMargin;

    /**
     * Pixels from the view's top, from 0 to height minus thumb height.
     */
    private float mThumbTop;
    private boolean mThumbVisible;
    private boolean mDraggingThumb;
    /**
     * Set only by dragThumbTo. It stays null when the adapter is not a
     * ListContentStickyViewAdapter or the item is null, and then no popup is drawn.
     */
    private String mSection;

    /**
     * Each scheduler removes this first, so only the latest delay counts.
     */
    private final Runnable mHideThumb = new Runnable() {
        @Override
        public void run() {
            mThumbVisible = false;
            invalidate();
        }
    };

    public FastScrollRecyclerView(Context context) {
        super(context);
        init();
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Converts the sizes from dp to pixels; the text uses scaledDensity so it follows the
        // user's font scale.
        float density = getResources().getDisplayMetrics().density;
        mThumbWidth = 6 * density;
        mThumbHeight = 48 * density;
        mTouchWidth = 32 * density;
        mPopupSize = 64 * density;
        mPopupMargin = 16 * density;
        mTextPaint.setTextSize(32 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // A ViewGroup that will not draw skips draw(Canvas) and only draws its children, so the
        // thumb override would not run.
        setWillNotDraw(false);
    }

    public void setThumbColor(int color) {
        mThumbColor = color;
        invalidate();
    }

    public void setPopupBgColor(int color) {
        mPopupBgColor = color;
        invalidate();
    }

    public void setReorderModeEnabled(boolean enabled) {
        mReorderModeEnabled = enabled;
        invalidate();
    }

    private boolean isThumbShown() {
        // The thumb is shown only when the content is taller than the view, and reorder mode hides
        // it regardless.
        return !mReorderModeEnabled && (mThumbVisible || mDraggingThumb)
                && computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // While dragging, dragThumbTo owns mThumbTop; otherwise the scroll it causes would pull
        // the thumb away from the finger.
        if (!mDraggingThumb) {
            int scrollable = computeVerticalScrollRange() - computeVerticalScrollExtent();
            // Example: with height 1000, thumb 96, scrollable 4000 and offset 2000, the thumb top
            // is 904 × 2000 / 4000 = 452.
            mThumbTop = scrollable > 0 ? (getHeight() - mThumbHeight) * computeVerticalScrollOffset() / scrollable : 0;
            mThumbVisible = true;
            removeCallbacks(mHideThumb);
            postDelayed(mHideThumb, HIDE_DELAY);
        }
    }

    /**
     * A touch that starts on the shown thumb belongs to the thumb until it ends; the list, its rows
     * and the pull-to-refresh listener see none of it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The hit area is the right mTouchWidth pixels, with the thumb stretched by half its
            // height above and below.
            mDraggingThumb = isThumbShown() && ev.getX() >= getWidth() - mTouchWidth
                    && ev.getY() >= mThumbTop - mThumbHeight / 2 && ev.getY() <= mThumbTop + mThumbHeight * 1.5f;
            if (mDraggingThumb) {
                stopScroll();
                removeCallbacks(mHideThumb);
                // Keeps an enclosing view from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (!mDraggingThumb) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragThumbTo(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDraggingThumb = false;
                // Restarts the hide timer at lift, since the timer was cancelled when the drag
                // began.
                postDelayed(mHideThumb, HIDE_DELAY);
                break;
        }
        invalidate();
        return true;
    }

    /**
     * The thumb's centre follows the finger, and the list shows the item at the same share of its
     * length at its top.
     */
    private void dragThumbTo(float y) {
        int count = getAdapter() != null ? getAdapter().getItemCount() : 0;
        if (count == 0) {
            return;
        }
        float track = getHeight() - mThumbHeight;
        // Example: with height 1000 and thumb 96, the track is 904. A finger at y 500 gives (500 −
        // 48) / 904 = 0.5, so the thumb top is 452.
        float progress = track > 0 ? Math.max(0, Math.min(1, (y - mThumbHeight / 2) / track)) : 0;
        mThumbTop = progress * track;
        // Uses count − 1 so a progress of 1 reaches the last item; 101 items at 0.5 give position
        // 50.
        int position = Math.round(progress * (count - 1));
        // An offset of 0 puts the item at the very top; other managers only bring it into view.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        mSection = getSection(position);
    }

    private String getSection(int position) {
        if (getAdapter() instanceof ListContentStickyViewAdapter) {
            IListContent item = ((ListContentStickyViewAdapter<?>) getAdapter()).getItem(position);
            if (item != null) {
                return item.getSection();
            }
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super so the thumb lies over the rows and decorations.
        super.draw(canvas);
        if (!isThumbShown()) {
            return;
        }

        float left = getWidth() - mThumbWidth;
        mRect.set(left, mThumbTop, getWidth(), mThumbTop + mThumbHeight);
        mPaint.setColor(mThumbColor);
        canvas.drawRoundRect(mRect, mThumbWidth / 2, mThumbWidth / 2, mPaint);

        if (mDraggingThumb && !TextUtils.isEmpty(mSection)) {
            // The popup is at least mPopupSize wide, giving a circle for short labels, and widens
            // to fit longer text plus margins.
            float width = Math.max(mPopupSize, mTextPaint.measureText(mSection) + mPopupMargin * 2);
            // Centres the popup on the thumb, clamped inside the view.
            float top = Math.max(0, Math.min(getHeight() - mPopupSize, mThumbTop + (mThumbHeight - mPopupSize) / 2));
            float right = left - mPopupMargin;
            mRect.set(right - width, top, right, top + mPopupSize);
            mPaint.setColor(mPopupBgColor);
            canvas.drawRoundRect(mRect, mPopupSize / 2, mPopupSize / 2, mPaint);
            mTextPaint.setColor(AbstractBaseFragment.calculateTextColor(mPopupBgColor));
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically.
            float baseline = mRect.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
            canvas.drawText(mSection, mRect.centerX(), baseline, mTextPaint);
        }
    }
}
