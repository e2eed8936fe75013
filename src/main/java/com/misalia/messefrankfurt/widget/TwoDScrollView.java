package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame whose child may be larger than itself in both directions; dragging scrolls it either way.
 * Pinch gestures go to the scale listener that the child registers (ZoomView does), and the point
 * between the fingers stays in place.
 */
public class TwoDScrollView extends FrameLayout {

    private ScaleGestureDetector mScaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener mScaleListener;
    private int mTouchSlop;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public TwoDScrollView(Context context) {
        super(context);
        init(context);
    }

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return mScaleListener != null && mScaleListener.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mScaleListener != null && mScaleListener.onScale(detector)) {
                    scaleScrollPosition((int) (getScrollX() + detector.getFocusX()), (int) (getScrollY() + detector.getFocusY()), detector.getScaleFactor());
                    return true;
                }
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mScaleListener != null) {
                    mScaleListener.onScaleEnd(detector);
                }
            }
        });
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        mScaleListener = listener;
    }

    /**
     * Moves the scroll position so that the content point (x, y) keeps its place on screen when the
     * content grows by factor. The child has not been measured at its new size yet, so the position
     * is clamped at the next layout.
     */
    public void scaleScrollPosition(int x, int y, float factor) {
        scrollTo(getScrollX() + (int) (x * (factor - 1)), getScrollY() + (int) (y * (factor - 1)));
    }

    /**
     * Measures itself first, so that the child can read this size while it is measured, and leaves
     * the child free to be as large as it wants.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(unspecified, unspecified);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        clampScroll();
    }

    private void clampScroll() {
        int maxX = 0;
        int maxY = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            maxX = Math.max(0, child.getWidth() - getWidth());
            maxY = Math.max(0, child.getHeight() - getHeight());
        }
        int x = Math.max(0, Math.min(getScrollX(), maxX));
        int y = Math.max(0, Math.min(getScrollY(), maxY));
        if (x != getScrollX() || y != getScrollY()) {
            scrollTo(x, y);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The pinch detector sees every event, whoever handles it afterwards.
        mScaleDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Taps stay with the child; a drag beyond the touch slop or a second finger takes the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
                    clampScroll();
                }
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Goes on from the finger that stays down, so the content does not jump.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                mLastX = ev.getX(remaining);
                mLastY = ev.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return true;
    }
}
