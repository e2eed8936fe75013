package com.misalia.messefrankfurt.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.misalia.messefrankfurt.ui.decoration.StickyFooterDecoration;

/**
 * Reports a single tap on the sticky footer that the decoration draws over a list: the detector's
 * onTouchEvent returns true for the up event of such a tap and false for everything else.
 */
public class RecyclerViewGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private final StickyFooterDecoration mDecoration;

    public RecyclerViewGestureDetector(StickyFooterDecoration decoration) {
        mDecoration = decoration;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return mDecoration != null && mDecoration.isFooterTouched(e.getX(), e.getY());
    }
}
