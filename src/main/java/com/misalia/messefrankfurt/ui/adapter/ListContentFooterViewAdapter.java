/*
 * Extends the list adapter with a sticky footer: the parent class binds the rows, while
 * getHeaderId and onCreateHeaderViewHolder supply a group id and a holder for a footer view with a
 * download button. Neither this class nor its parent overrides getItemViewType, so RecyclerView's
 * default of 0 comes back for every position and all rows share one header id, and therefore one
 * footer. The tint colour is kept here too, because the inner holder reads it from the enclosing
 * adapter when it is built.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;

import java.util.List;

public class ListContentFooterViewAdapter extends ListContentRecyclerViewAdapter
    {
    private final MesseFrankfurtApp mApplication;
    private final int mTintColor;

    public ListContentFooterViewAdapter(MesseFrankfurtApp mApplication, List<IListContent> mValues,
                                        IListContent.OnClickListener mListener, int mLayout, String mId, String mType,
                                        int mTintColor, OnIconClickListener iconClickListener) {
        super(mApplication, mValues, mListener, mLayout, mId, mType, mTintColor, iconClickListener);
        this.mApplication = mApplication;
        this.mTintColor = mTintColor;
    }

    public long getHeaderId(int position) {
        return getItemViewType(position);
    }

    /**
     * The view is inflated from the application context rather than from the parent's context, and
     * attachToRoot is false, so the caller decides where the footer is placed.
     */
    public StickyFooterViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(mApplication).inflate(R.layout.list_item_sticky_footer, parent, false);
        return new StickyFooterViewHolder(view);
    }

    /**
     * An inner class, so the constructor can read the adapter's mTintColor and tint the button
     * once, when the holder is created.
     */
    public class StickyFooterViewHolder extends RecyclerView.ViewHolder
        {
        public final View mView;
        public final TextView mFooterText;
        public final ImageView mImageView;
        public final LinearLayout mButtonLayout;

        public StickyFooterViewHolder(View view) {
            super(view);
            mView = view;
            mButtonLayout = view.findViewById(R.id.button_download);
            mImageView = view.findViewById(R.id.downloadIcon);
            // -1 means no tint color was given
            if (mTintColor != -1)
                {
                // The button is optional in the layout, so the tint is only applied when it was
                // found.
                if (mButtonLayout != null)
                    mButtonLayout.setBackgroundColor(mTintColor);


                }
            mFooterText = view.findViewById(R.id.downloadText);
            }

        public void setButtonText(String text) {
            mFooterText.setText(text);
            }

        /**
         * The int is widened to the float that View.setAlpha takes, where 0 is fully transparent
         * and 1 is fully opaque.
         */
        public void setButtonAlpha(int alpha) {
            mButtonLayout.setAlpha(alpha);
            }


        }
    }
