/*
 * Turns an AppBarLayout's vertical offset into two fractions of the bar's height and forwards them
 * to a listener: an alpha of scroll/height and a text-size value of 0.2 × scroll/height.
 */
package com.misalia.messefrankfurt.widget;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarLayoutScrollListener implements AppBarLayout.OnOffsetChangedListener {

    private AppBarListener mListener;

    public AppBarLayoutScrollListener(AppBarListener listener) {
        mListener = listener;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int appBarHeight = appBarLayout.getHeight();
        // The offset is 0 when fully expanded and negative while collapsing, so it is negated to a
        // positive scroll distance.
        int scroll = -offset;

        if (mListener != null) {
            mListener.onAlphaChanged(getAlpha(appBarHeight, scroll));
            mListener.onTextSizeChanged(getTextSizeforActionBar(appBarHeight, scroll));
        }
    }

    private float getAlpha(int wholeScrollRange, int offset) {
        // Example: a height of 200 and a scroll of 50 give 0.25.
        return (float) offset / wholeScrollRange;
    }

    private float getTextSizeforActionBar(int wholeScrollRange, int offset) {
        float range = 0.2f;
        // The result runs from 0 toward 0.2; with a height of 200 and a scroll of 50 it is 10/200
        // = 0.05.
        return (offset * range) / wholeScrollRange;
    }

    public interface AppBarListener {
        void onAlphaChanged(float alpha);
        void onTextSizeChanged(float textSize);
    }
}
