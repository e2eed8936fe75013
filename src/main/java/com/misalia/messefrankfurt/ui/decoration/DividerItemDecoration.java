/*
 * Paints a 1dp divider after each row of a linear RecyclerView, in a color passed as a color int.
 * getItemOffsets makes room below or to the right of each row, depending on the orientation, and
 * onDraw fills that room for each visible child.
 */
package com.misalia.messefrankfurt.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A 1dp line of one color after every row. The orientation is the list's, as in
 * LinearLayoutManager: VERTICAL puts a line below each row, HORIZONTAL one to the right of it.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int mOrientation;
    private final int mSize;
    private final Paint mPaint;

    public DividerItemDecoration(Context context, int orientation, int color) {
        mOrientation = orientation;
        // One dp in pixels, at least 1: density 3.0 gives 3, and 0.5 rounds to 1.
        mSize = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any value other than VERTICAL, not only HORIZONTAL, gets a gap to the right of the row.
        if (mOrientation == VERTICAL) {
            outRect.set(0, 0, 0, mSize);
        } else {
            outRect.set(0, 0, mSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == VERTICAL) {
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mSize, mPaint);
            } else {
                // translationX and the right margin keep the line beside the row as it moves; its
                // height is the row's own, not the list's.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                canvas.drawRect(left, child.getTop(), left + mSize, child.getBottom(), mPaint);
            }
        }
    }
}
