package com.misalia.messefrankfurt.ui.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the section headers of a StickyHeaderAdapter. Space for a header is kept above the first
 * row of each section, and the header of the section at the top of the list stays drawn over the
 * list until the next section's header pushes it out.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    public static final long NO_HEADER_ID = -1L;

    private final StickyHeaderAdapter mAdapter;

    // Header holders by header id, bound once.
    private final Map<Long, RecyclerView.ViewHolder> mHeaderCache = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Drops the bound headers, so that they are built again from the adapter's current sections.
     */
    public void clearHeaderCache() {
        mHeaderCache.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int headerHeight = 0;
        if (position != RecyclerView.NO_POSITION && startsSection(position)) {
            headerHeight = getHeader(parent, position).getHeight();
        }
        outRect.set(0, headerHeight, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!mAdapter.hasHeaders()) {
            return;
        }

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !hasHeader(position)) {
                continue;
            }

            // The top row always shows its section's header, the others only when they start one.
            if (i == 0 || startsSection(position)) {
                View header = getHeader(parent, position);
                int top = (i == 0) ? getStickyTop(parent, child, header, position) : (int) child.getY() - header.getHeight();
                canvas.save();
                canvas.translate(parent.getPaddingLeft(), top);
                header.draw(canvas);
                canvas.restore();
            }
        }
    }

    private boolean hasHeader(int position) {
        return mAdapter.hasHeaders() && mAdapter.getHeaderId(position) != NO_HEADER_ID;
    }

    private boolean startsSection(int position) {
        return hasHeader(position) && (position == 0 || mAdapter.getHeaderId(position - 1) != mAdapter.getHeaderId(position));
    }

    /**
     * The header of the top row sits at the top of the list, or above its row while that row
     * still shows the header in place; the next section's header pushes it up.
     */
    private int getStickyTop(RecyclerView parent, View child, View header, int position) {
        int headerHeight = header.getHeight();
        int top = Math.max(0, (int) child.getY() - headerHeight);
        long headerId = mAdapter.getHeaderId(position);

        for (int i = 1; i < parent.getChildCount(); i++) {
            View next = parent.getChildAt(i);
            int nextPosition = parent.getChildAdapterPosition(next);
            if (nextPosition != RecyclerView.NO_POSITION && mAdapter.getHeaderId(nextPosition) != headerId) {
                int nextTop = (int) next.getY();
                if (hasHeader(nextPosition)) {
                    nextTop -= getHeader(parent, nextPosition).getHeight();
                }
                return Math.min(top, nextTop - headerHeight);
            }
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    private View getHeader(RecyclerView parent, int position) {
        long headerId = mAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = mHeaderCache.get(headerId);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(parent);
            mAdapter.onBindHeaderViewHolder(holder, position);
            mHeaderCache.put(headerId, holder);
        }

        // Measured again whenever the list's width has changed, e.g. after its first layout.
        View header = holder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (header.getWidth() != width || header.isLayoutRequested()) {
            measure(parent, header);
        }
        return header;
    }

    /**
     * Measures and lays out a view that is drawn over the list but is not one of its children.
     */
    static void measure(RecyclerView parent, View view) {
        int width = parent.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, 0,
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        view.measure(childWidth, childHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
