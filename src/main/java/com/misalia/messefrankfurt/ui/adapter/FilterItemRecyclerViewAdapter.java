/*
 * Renders the rows of a filter screen and supplies sticky section headers for them. Each row's
 * appearance follows its FilterItem view type: type 0 shows the current value or a placeholder,
 * type 1 a disclosure icon, and type 2 a checkbox or radio icon chosen by filter type. Marked
 * items are tinted with the highlight color. Header ids group days (8), programs (7) and every
 * filter type from 16 upward, and onBindHeaderViewHolder picks the matching title. Clicks pass the
 * FilterItem to the listener.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderAdapter;

import java.util.List;

public class FilterItemRecyclerViewAdapter extends RecyclerView.Adapter<FilterItemRecyclerViewAdapter.ViewHolder>
        implements StickyHeaderAdapter<ListContentStickyViewAdapter.HeaderHolder> {

    private final MesseFrankfurtApp mApplication;
    private final FairConfiguration mConfig;
    private List<FilterItem> mValues;
    private final FilterItem.OnClickListener mListener;
    private final int mHighlightColor;
    /**
     * Built once and shared by all rows; SRC_ATOP paints the highlight color over the icon's
     * opaque pixels only.
     */
    private final ColorFilter mHighlightColorFilter;
    private final int mLayout;

    public FilterItemRecyclerViewAdapter(MesseFrankfurtApp application, List<FilterItem> items, FilterItem.OnClickListener listener, int layout, int highlight) {
        mApplication = application;
        // The application must be non-null here, since the constructor reads its fair
        // configuration immediately.
        mConfig = mApplication.getFairConfiguration();
        mValues = items;
        mListener = listener;
        mLayout = layout;
        mHighlightColor = highlight;

        mHighlightColorFilter = new PorterDuffColorFilter(mHighlightColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Replaces only the list reference; the caller has to notify the adapter before the rows
     * reflect the new items.
     */
    public void setItems(List<FilterItem> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Marked non-recyclable, so RecyclerView does not put this holder into its shared pool for
        // reuse at another position.
        holder.setIsRecyclable(false);
        final FilterItem h = mValues.get(position);
        if (h != null) {
            holder.mTitleView.setText(h.getDisplayName());

            if (mApplication != null) {

                // highlight selected filter values
                int regularColor = mApplication.getResources().getColor(R.color.light_black);
                // Marked items show the title in the highlight color, all others in light_black.
                int textColor = (h.isMarked()) ? mHighlightColor : regularColor;
                holder.mTitleView.setTextColor(textColor);

                ColorFilter colorFilter = null;
                int viewType = h.getViewType();
                boolean isSimpleItem = viewType == 0;
                if (isSimpleItem) {
                    // A simple row without a value shows the filter_none text for filter type 9
                    // and the filter_all text for every other type.
                    String defVal = getString(h.getFilterType() == 9 ? R.string.filter_none : R.string.filter_all);
                    String value = !TextUtils.isEmpty(h.getValue()) ? h.getValue() : defVal;
                    holder.mValueView.setText(value);
                    holder.mValueView.setTextColor(mHighlightColor);
                    // Resource id 0 clears any icon a previous bind left on this view.
                    holder.mIconImage.setImageResource(0);
                } else {
                    String logo = h.getIcon();
                    // A null icon hides the logo view; otherwise its URL is built by the fair
                    // configuration and loaded asynchronously into it.
                    if (logo != null) {
                        holder.mLogoImage.setVisibility(View.VISIBLE);
                        mApplication.getImageLoader().loadImage(mApplication, mConfig.buildDownloadUrl(logo), holder.mLogoImage);
                    } else {
                        holder.mLogoImage.setVisibility(View.GONE);
                    }

                    // The highlight tint is the default for every non-simple row; only type 2
                    // replaces it, with null, when the item is unchecked.
                    colorFilter = mHighlightColorFilter;
                    holder.mValueView.setText(h.getValue());

                    if (viewType == 1) {
                        holder.mIconImage.setImageResource(R.drawable.ic_list_check_disclosure);
                    } else if (viewType == 2) {
                        int filterType = h.getFilterType();
                        // Filter types 1, 6, 7, 8, 9, 11, 12, 14, 16, 17, 18 and 19 get the
                        // checkbox icon, and all other types get the radio icon.
                        if (filterType == 1 || filterType == 6 || filterType == 7 ||
                                filterType == 8 || filterType == 11 || filterType == 12 ||
                                filterType == 14 || filterType == 9 || filterType == 16 ||
                                filterType == 18 || filterType == 17 || filterType == 19) {
                            // multiselect lists
                            holder.mIconImage.setImageResource(R.drawable.ic_list_check);
                        } else {
                            // single select lists
                            holder.mIconImage.setImageResource(R.drawable.ic_list_radio);
                        }
                        boolean isChecked = h.isChecked();
                        // The activated state carries the checked state to the drawable, and the
                        // tint is applied only while the item is checked.
                        holder.mIconImage.setActivated(isChecked);
                        colorFilter = (isChecked) ? mHighlightColorFilter : null;
                    } else {
                        holder.mIconImage.setImageResource(0);
                    }
                    holder.mIconImage.setColorFilter(colorFilter);
                }

                holder.mView.setOnClickListener(v -> {
                    if (null != mListener) {
                        mListener.onFilterItemClick(h);
                    }
                });
            }
        }
    }

    /**
     * Returns null when there is no application, which TextUtils.isEmpty in onBindViewHolder then
     * treats as no value.
     */
    private String getString(int id) {
        return (mApplication != null) ? mApplication.getString(id) : null;
    }

    /**
     * Turns the item's display icon into a full logo URL through the fair configuration when one
     * exists; without a configuration the raw value is returned.
     */
    private String getIconUrl(IListContent item) {
        String icon = item.getDisplayIconUrl();
        if (mConfig != null) {
            icon = mConfig.buildLogoUrl(icon);
        }
        return icon;
    }

    @Override
    public int getItemCount() {
        return (mValues != null) ? mValues.size() : 0;
    }

    /**
     * Uses indexOf, so the match is by equals and an absent item gives -1.
     */
    public int getItemPosition(FilterItem item) {
        return mValues.indexOf(item);
    }

    /**
     * A negative or out-of-range position, or a null list, gives null; the header methods treat
     * that like an item with no group.
     */
    public FilterItem getItem(int position) {
        if (position >= 0 && mValues != null && mValues.size() > position) {
            return mValues.get(position);
        }
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        FilterItem item = getItem(position);
        if (item != null) {
            if (item.getFilterType() == 8) {
                return 8;
            } else if (item.getFilterType() == 7) {
                return 7;
            } else if (item.getFilterType() >= 16) {
                return 16;
            }
        }
        return -1;
    }

    @Override
    public ListContentStickyViewAdapter.HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
        return new ListContentStickyViewAdapter.HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ListContentStickyViewAdapter.HeaderHolder holder, int position) {
        FilterItem item = getItem(position);
        int filterType = -1;
        if (item != null) {
            filterType = item.getFilterType();
        }
        // When no title applies, setText is skipped below and the holder keeps whatever text it
        // already had.
        String header = null;

        if (mApplication != null) {
            if (filterType == 8) {
                header = mApplication.getString(R.string.event_filter_days);
            } else if (filterType == 7) {
                header = mApplication.getString(R.string.event_filter_programs);
            } else if (filterType >= 16) {
                header = mApplication.getString(R.string.filter_selection);
            }
        }

        if (!TextUtils.isEmpty(header)) holder.header.setText(header);
    }

    @Override
    public boolean hasHeaders() {
        // Always true; which rows share a header depends entirely on getHeaderId.
        return true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        final TextView mTitleView;
        final TextView mValueView;
        final ImageView mLogoImage;
        final ImageView mIconImage;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mValueView = view.findViewById(R.id.value);
            mIconImage = view.findViewById(R.id.icon);
            mLogoImage = view.findViewById(R.id.logo);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
