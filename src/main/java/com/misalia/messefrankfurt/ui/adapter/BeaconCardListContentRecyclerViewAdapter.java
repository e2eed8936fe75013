/*
 * Binds BeaconListItemModel cards. Each card goes through ListItemViewHolder.bindToItem with the
 * shared click listener, and the logo is added when the row has an icon view. The add and remove
 * methods change the list handed to the constructor and send the matching notify. removeItem finds
 * the position by id, and removeItemAtPosition then does the actual removal.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;

import java.util.List;

/**
 * Cards of beacon messages: the exhibitor's logo, the title and the description. The list is the
 * caller's, and inserts and removals made through the adapter change it.
 */
public class BeaconCardListContentRecyclerViewAdapter extends RecyclerView.Adapter<ListItemViewHolder> {

    private final MesseFrankfurtApp mApplication;
    private final List<BeaconListItemModel> mValues;
    private final IListContent.OnClickListener mListener;
    private final int mLayout;
    private final int mHighlightColor;

    public BeaconCardListContentRecyclerViewAdapter(MesseFrankfurtApp application, List<BeaconListItemModel> items, IListContent.OnClickListener listener, int layout, int highlightColor) {
        mApplication = application;
        mValues = items;
        mListener = listener;
        mLayout = layout;
        mHighlightColor = highlightColor;
    }

    /**
     * The list may already hold the beacon, e.g. the app's list of detected beacons; then it is
     * only shown.
     */
    public void addItem(BeaconListItemModel item) {
        // contains relies on the model's equals. A duplicate is not added, but the list is still
        // refreshed.
        if (!mValues.contains(item)) {
            mValues.add(item);
        }
        notifyDataSetChanged();
    }

    public void addItemAtPosition(BeaconListItemModel item, int position) {
        // The position is clamped to the list. For example, with 3 items, position 7 becomes 3 (an
        // append) and -2 becomes 0.
        position = Math.max(0, Math.min(position, mValues.size()));
        mValues.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItemAtPosition(int position) {
        // An out-of-range position, including the -1 from removeItem, is ignored without
        // notifying.
        if (position >= 0 && position < mValues.size()) {
            mValues.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes the beacon with the item's id and returns its former position, or -1.
     */
    public int removeItem(BeaconListItemModel item) {
        int position = -1;
        String id = item != null ? item.getId() : null;
        // A null item or an item with a null id ends the loop at once, so the position stays -1.
        // Otherwise the first element with an equal id wins.
        for (int i = 0; id != null && i < mValues.size(); i++) {
            if (id.equals(mValues.get(i).getId())) {
                position = i;
                break;
            }
        }
        // With -1 this call does nothing.
        removeItemAtPosition(position);
        return position;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new ListItemViewHolder(view, mHighlightColor);
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        BeaconListItemModel item = mValues.get(position);
        // Beacon cards are never shown as selected.
        holder.bindToItem(item, ListItemViewHolder.VIEW_TYPE_CONTENT, mListener, false);

        // Layouts without an icon view skip the logo.
        if (holder.mIconImage != null) {
            String logo = item.getDisplayIconUrl();
            if (!TextUtils.isEmpty(logo)) {
                FairConfiguration config = mApplication.getFairConfiguration();
                holder.mIconImage.setVisibility(View.VISIBLE);
                // When a fair configuration is set, the logo goes through its buildLogoUrl;
                // otherwise the logo value is loaded as it stands.
                mApplication.loadLogoInto(config != null ? config.buildLogoUrl(logo) : logo, holder.mIconImage);
            } else {
                // A recycled holder may still show the previous beacon's logo, so the icon is
                // hidden.
                holder.mIconImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mValues != null) ? mValues.size() : 0;
    }
}
