package com.misalia.messefrankfurt.ui.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.adapter.ListContentFooterViewAdapter;

/**
 * Draws the adapter's footer, the "download all" button of the audio guide list, over the list so
 * that it ends at the given bottom, and keeps the last row clear of it. The footer is only drawn;
 * taps on it are found through isFooterTouched.
 */
public class StickyFooterDecoration extends RecyclerView.ItemDecoration {

    private final ListContentFooterViewAdapter mAdapter;
    private final int mBottom;
    private ListContentFooterViewAdapter.StickyFooterViewHolder mFooter;

    /**
     * @param adapter the list's adapter, which creates the footer
     * @param bottom the y position in the list where the footer ends
     */
    public StickyFooterDecoration(ListContentFooterViewAdapter adapter, int bottom) {
        mAdapter = adapter;
        mBottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int footerHeight = 0;
        if (position != RecyclerView.NO_POSITION && position == mAdapter.getItemCount() - 1) {
            footerHeight = getFooter(parent).getHeight();
        }
        outRect.set(0, 0, 0, footerHeight);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        View footer = getFooter(parent);
        canvas.save();
        canvas.translate(parent.getPaddingLeft(), mBottom - footer.getHeight());
        footer.draw(canvas);
        canvas.restore();
    }

    /**
     * True if the point, in the list's coordinates, lies on the footer.
     */
    public boolean isFooterTouched(float x, float y) {
        if (mFooter == null) {
            return false;
        }
        View footer = mFooter.itemView;
        return y >= mBottom - footer.getHeight() && y <= mBottom && x >= 0 && x <= footer.getWidth();
    }

    private View getFooter(RecyclerView parent) {
        if (mFooter == null) {
            mFooter = mAdapter.onCreateHeaderViewHolder(parent);
            mFooter.setButtonText(parent.getContext().getString(R.string.audio_guide_download_all));
        }
        View footer = mFooter.itemView;
        if (footer.getWidth() != parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() || footer.isLayoutRequested()) {
            StickyHeaderDecoration.measure(parent, footer);
        }
        return footer;
    }
}
