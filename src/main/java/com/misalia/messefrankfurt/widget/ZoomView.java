/*
 * Lays out its content at a zoom scale, bounded by a fit-to-parent minimum and four times that
 * maximum, and changes the scale through pinch gestures and animated double taps. Each scale
 * change goes through setScale, which requests a new layout; onMeasure then sizes the frame to its
 * unscaled size times the scale. The scale bounds are computed lazily on the first measure after
 * construction, setSize or resetScale, once both the frame and the parent have a positive measured
 * size. When the parent is a TwoDScrollView, this view registers itself as its scale listener and
 * asks it to move its scroll position during double-tap zooms.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private float mMinScaleFactor;
    private float mMaxScaleFactor;
    private float mZoomScaleFactor;
    private boolean zoomInitialized;
    private boolean zooming;
    private int frameWidth;
    private int frameHeight;
    private GestureDetector mGestureDetector;

    public ZoomView(Context context) {
        super(context);
        mMinScaleFactor = 0.5f;
        mMaxScaleFactor = 2.0f;
        // A negative scale means no scale has been chosen yet, so the first successful initScaling
        // starts at the minimum.
        mZoomScaleFactor = -1.0f;
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinScaleFactor = 0.5f;
        mMaxScaleFactor = 2.0f;
        mZoomScaleFactor = -1.0f;
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinScaleFactor = 0.5f;
        mMaxScaleFactor = 2.0f;
        mZoomScaleFactor = -1.0f;
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new TouchGestureDetector());
    }

    public int getFrameWidth() {
        return this.frameWidth;
    }

    public int getFrameHeight() {
        return this.frameHeight;
    }

    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ZoomView.SavedState ss = new ZoomView.SavedState(superState);
        ss.scale = this.mZoomScaleFactor;
        return ss;
    }

    protected void onRestoreInstanceState(Parcelable state) {
        ZoomView.SavedState ss = (ZoomView.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.setScale(ss.scale);
    }

    /**
     * Returns false and skips the layout pass when the value is unchanged, which lets onScale
     * report whether the gesture changed anything.
     */
    public boolean setScale(float scale) {
        if (scale != this.mZoomScaleFactor) {
            this.mZoomScaleFactor = scale;
            this.requestLayout();
            return true;
        } else {
            return false;
        }
    }

    public float getScale() {
        return this.mZoomScaleFactor;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is routed through the gesture detector; onDown in TouchGestureDetector
        // returns true so this view keeps receiving the rest of each gesture.
        return this.mGestureDetector.onTouchEvent(event);
    }

    /**
     * Does nothing while any size is zero, which happens before the parent is measured;
     * zoomInitialized then stays false and the next onMeasure tries again.
     */
    private void initScaling(int frameWidth, int frameHeight, int parentWidth, int parentHeight) {
        if (frameWidth > 0 && frameHeight > 0 && parentWidth > 0 && parentHeight > 0) {
            this.zoomInitialized = true;
            this.mMinScaleFactor = 0.5F;
            // The minimum is the scale at which the whole frame fits in the parent; for a 1000x500
            // frame in a 500x500 parent the ratios are 1.0 and 0.5, so the minimum is 0.5, the
            // maximum 2.0, and an unset scale starts at 0.5, measuring 500x250.
            this.mMinScaleFactor = Math.min((float) parentHeight / (float) frameHeight, (float) parentWidth / (float) frameWidth);
            float startScale = Math.max(this.mZoomScaleFactor, this.mMinScaleFactor);
            this.mMaxScaleFactor = this.mMinScaleFactor * 4.0F;
            this.setScale(startScale);
            this.setMeasuredDimension((int) ((float) frameWidth * this.mZoomScaleFactor), (int) ((float) frameHeight * this.mZoomScaleFactor));
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int frameWidth = this.frameWidth;
        int frameHeight = this.frameHeight;
        // A size set by setSize takes priority; otherwise the children are measured normally and
        // that result becomes the unscaled frame size.
        if (frameWidth == 0 || frameHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            frameWidth = this.getMeasuredWidth();
            frameHeight = this.getMeasuredHeight();
        }

        if (!this.zoomInitialized) {
            int parentWidth = this.getParentWidth();
            int parentHeight = this.getParentHeight();
            if (this.getParent() instanceof TwoDScrollView) {
                ((TwoDScrollView) this.getParent()).setOnScaleGestureListener(this);
            }

            this.initScaling(frameWidth, frameHeight, parentWidth, parentHeight);
        }

        // While the scale is still unset (-1), the frame is measured at its unscaled size instead
        // of a negative one.
        if (this.mZoomScaleFactor > 0.0F) {
            frameWidth = (int) ((float) frameWidth * this.mZoomScaleFactor);
            frameHeight = (int) ((float) frameHeight * this.mZoomScaleFactor);
        }

        // The frame takes exactly the scaled size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
    }

    private int getParentWidth() {
        int result = 0;
        if (this.getParent() instanceof View) {
            View parent = (View) this.getParent();
            result = parent.getMeasuredWidth();
        }

        return result;
    }

    private int getParentHeight() {
        int result = 0;
        if (this.getParent() instanceof View) {
            View parent = (View) this.getParent();
            result = parent.getMeasuredHeight();
        }

        return result;
    }

    /**
     * Multiplies the current scale by the gesture's step and clamps it; at scale 1.9 with a step
     * of 1.1 the product 2.09 is clamped to a maximum of 2.0.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = this.mZoomScaleFactor * detector.getScaleFactor();
        float newScale = Math.max(this.mMinScaleFactor, Math.min(scaleFactor, this.mMaxScaleFactor));
        return this.setScale(newScale);
    }

    private boolean onDoubleScale(float x, float y) {
        float currentScale = this.mZoomScaleFactor;
        // Doubles the scale within the bounds, so a double tap at the maximum returns false and
        // starts no animation.
        float targetScale = Math.max(this.mMinScaleFactor, Math.min(2.0F * this.mZoomScaleFactor, this.mMaxScaleFactor));
        if (currentScale != targetScale) {
            this.zooming = true;
            this.zoomIn(new Handler(), 1, 200, x, y, currentScale, currentScale, targetScale);
            return true;
        } else {
            return false;
        }
    }

    // Animates the scale from fromFactor to toFactor in steps over the given time, keeping the tapped point in place.
    private void zoomIn(final Handler handler, final int cur, final int time, final float posX, final float posY, final float lastFactor, final float fromFactor, final float toFactor) {
        // The first step runs at once and later steps every time/20 ms; with time 200 that is 10
        // ms per step.
        final int delayMillis = cur == 1 ? 0 : time / 20;
        handler.postDelayed(() -> {
            // Linear interpolation by elapsed time: from 1.0 to 2.0 the first step gives 1.0, step
            // 2 gives 1.1 and step 20 reaches exactly 2.0.
            float newZoomFactor = fromFactor + (toFactor - fromFactor) * delayMillis * cur / time;
            ZoomView.this.setScale(newZoomFactor);
            if (ZoomView.this.getParent() instanceof TwoDScrollView) {
                // The ratio to the previous step's factor, not to the start, is passed on, so each
                // step's scroll adjustment is relative to the one before.
                float changeFactor = newZoomFactor / lastFactor;
                ((TwoDScrollView) ZoomView.this.getParent()).scaleScrollPosition((int) (posX / changeFactor), (int) (posY / changeFactor), changeFactor);
            }

            // Steps continue until delayMillis * cur reaches time, then the zooming flag set in
            // onDoubleScale is cleared.
            if (delayMillis * cur < time) {
                ZoomView.this.zoomIn(handler, cur + 1, time, posX, posY, newZoomFactor, fromFactor, toFactor);
            } else {
                ZoomView.this.zooming = false;
            }

        }, delayMillis);
    }

    public boolean isZooming() {
        return this.zooming;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Clears zoomInitialized so the next measure recomputes the scale bounds for the new frame
     * size.
     */
    public void setSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.zoomInitialized = false;
        this.requestLayout();
    }

    /**
     * Takes effect only at the next measure, since no layout is requested here; the scale then
     * restarts at the new minimum.
     */
    public void resetScale() {
        this.mZoomScaleFactor = -1.0F;
        this.zoomInitialized = false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Receives tap coordinates in unscaled frame units; this class ignores them.
     */
    protected void onSingleTap(float x, float y) {
    }

    /**
     * Holds only the scale; the restored value goes through setScale, and the next initScaling
     * raises it to at least the minimum.
     */
    private static class SavedState extends View.BaseSavedState {
        float scale;
        public static final Creator<ZoomView.SavedState> CREATOR = new Creator<ZoomView.SavedState>() {
            public ZoomView.SavedState createFromParcel(Parcel in) {
                return new ZoomView.SavedState(in);
            }

            public ZoomView.SavedState[] newArray(int size) {
                return new ZoomView.SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.scale = in.readFloat();
        }

        /**
         * The scale is written after the base state, in the same order that the Parcel constructor
         * reads it back.
         */
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(this.scale);
        }
    }

    private class TouchGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private TouchGestureDetector() {
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Dividing by the scale turns view coordinates into unscaled frame coordinates; at
            // scale 2.0 a tap at x = 300 becomes 150.
            int posX = (int) (e.getX() / ZoomView.this.mZoomScaleFactor);
            int posY = (int) (e.getY() / ZoomView.this.mZoomScaleFactor);
            ZoomView.this.onSingleTap(posX, posY);
            return super.onSingleTapConfirmed(e);
        }

        public boolean onDoubleTap(MotionEvent e) {
            float posX = e.getX();
            float posY = e.getY();
            return ZoomView.this.onDoubleScale(posX, posY);
        }

        public boolean onDown(MotionEvent e) {
            return true;
        }
    }


}
