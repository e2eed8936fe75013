package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SyncViewHolder;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderAdapter;
import com.misalia.messefrankfurt.utils.HallMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sectioned list of IListContent items. Top rows (a top exhibitor or product, a sort button, the
 * news filter, the link back to the ground plan) come before the items, and the "Syncing" row of
 * the pull-to-refresh list goes among them at its own position. With sections enabled, each run of
 * items with the same section (IListContent.getSection) gets a header, drawn by
 * StickyHeaderDecoration.
 * <p/>
 * The list is used as given, not copied, so changes that the caller makes to it show after a
 * notify.
 */
public class ListContentStickyViewAdapter<T extends IListContent> extends RecyclerView.Adapter<ListItemViewHolder>
        implements StickyHeaderAdapter<ListContentStickyViewAdapter.HeaderHolder> {

    protected final MesseFrankfurtApp mApp;
    protected final LayoutInflater mInflater;
    protected final IListContent.OnClickListener mListener;
    // Layout of the item rows and of the top exhibitor, product and ground plan rows
    protected final int mLayout;
    protected final int colorPrimary;
    protected List<T> mList;

    // Top rows by their position; the sync row is kept apart, so that it never replaces one
    private final List<IListContent> mTopContent = new ArrayList<>();
    private IListContent mSyncItem;
    private int mSyncPosition;

    private IListContent mSelectedItem;
    private boolean mSectionsEnabled;
    // Sections are hall ids, shown by their hall names
    private boolean mSortByLocation;
    private final Map<String, Long> mSectionIds = new HashMap<>();

    public ListContentStickyViewAdapter(MesseFrankfurtApp app, List<T> list, IListContent.OnClickListener listener, int layout, int color) {
        mApp = app;
        mInflater = LayoutInflater.from(app);
        mList = list;
        mListener = listener;
        mLayout = layout;
        colorPrimary = color;
    }

    public void setList(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Appends the items that the list does not hold yet; the caller may have added them to the
     * shared list already.
     */
    public void addItems(List<T> items) {
        if (items != null) {
            if (mList == null) {
                mList = new ArrayList<>();
            }
            for (T item : items) {
                if (!mList.contains(item)) {
                    mList.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the "Loading" rows that mark further pages of a search.
     */
    public void removeLoadingItem() {
        if (mList != null) {
            for (Iterator<T> iterator = mList.iterator(); iterator.hasNext(); ) {
                T item = iterator.next();
                if (item != null && "Loading".equals(item.getContentType())) {
                    iterator.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the top row at the given position among the top rows, replacing the one there; null
     * removes it. A "Syncing" row is kept apart and shown at that position.
     */
    public void setTopContent(int position, IListContent item) {
        if (item != null && "Syncing".equals(item.getContentType())) {
            mSyncItem = item;
            mSyncPosition = position;
        } else if (item == null) {
            if (position >= 0 && position < mTopContent.size()) {
                mTopContent.remove(position);
            }
        } else if (position >= 0 && position < mTopContent.size()) {
            mTopContent.set(position, item);
        } else {
            mTopContent.add(item);
        }
        notifyDataSetChanged();
    }

    public void removeTopContent(int position) {
        setTopContent(position, null);
    }

    /**
     * Removes every top row except the sync row.
     */
    public void removeAllTopContent() {
        mTopContent.clear();
        notifyDataSetChanged();
    }

    public IListContent getSyncItem() {
        return mSyncItem;
    }

    public void notifySyncItemChanged() {
        if (mSyncItem != null) {
            notifyItemChanged(getSyncPosition());
        }
    }

    public void removeSyncItem() {
        mSyncItem = null;
        notifyDataSetChanged();
    }

    private int getSyncPosition() {
        return Math.max(0, Math.min(mSyncPosition, mTopContent.size()));
    }

    private int getTopCount() {
        return mTopContent.size() + (mSyncItem != null ? 1 : 0);
    }

    /**
     * @param sectionsEnabled whether items get section headers
     * @param sortByLocation whether the sections are hall ids, shown by their hall names
     */
    public void setSectionsEnabled(boolean sectionsEnabled, boolean sortByLocation) {
        mSectionsEnabled = sectionsEnabled;
        mSortByLocation = sortByLocation;
        notifyDataSetChanged();
    }

    /**
     * The selected hall is highlighted in hall lists.
     */
    public void setSelectedItem(IListContent item) {
        mSelectedItem = item;
    }

    /**
     * Positions outside the list give null.
     */
    public IListContent getItem(int position) {
        if (mSyncItem != null) {
            int syncPosition = getSyncPosition();
            if (position == syncPosition) {
                return mSyncItem;
            } else if (position > syncPosition) {
                position--;
            }
        }
        if (position < 0) {
            return null;
        }
        if (position < mTopContent.size()) {
            return mTopContent.get(position);
        }
        position -= mTopContent.size();
        return (mList != null && position < mList.size()) ? mList.get(position) : null;
    }

    /**
     * -1 if the item is not shown.
     */
    public int getItemPosition(IListContent item) {
        if (item != null) {
            for (int i = 0; i < getItemCount(); i++) {
                if (item.equals(getItem(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Notifies the removal of an item the caller is about to remove from the shared list; the
     * adapter itself leaves the list alone. An item not found refreshes the whole list.
     */
    public void notifyItemRemoved(IListContent item) {
        int position = getItemPosition(item);
        if (position >= 0) {
            notifyItemRemoved(position);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return getTopCount() + (mList != null ? mList.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getItem(position));
    }

    public int getItemViewType(IListContent item) {
        String type = item != null ? item.getContentType() : null;
        if ("Syncing".equals(type)) {
            return SyncViewHolder.VIEW_TYPE_SYNC;
        } else if ("Loading".equals(type)) {
            return ListItemViewHolder.VIEW_TYPE_LOADING;
        } else if ("TopExhibitor".equals(type)) {
            return ListItemViewHolder.VIEW_TYPE_TOP_CONTENT;
        } else if ("TopProduct".equals(type)) {
            return ListItemViewHolder.VIEW_TYPE_TOP_PRODUCT;
        } else if ("TopButtonSort".equals(type) || "NewsFilter".equals(type)) {
            return ListItemViewHolder.VIEW_TYPE_SORT_BUTTON;
        } else if ("TopGroundplan".equals(type)) {
            return ListItemViewHolder.VIEW_TYPE_TOP_HALL;
        }
        return ListItemViewHolder.VIEW_TYPE_CONTENT;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SyncViewHolder.VIEW_TYPE_SYNC) {
            return new SyncViewHolder(mInflater.inflate(R.layout.list_item_sync, parent, false), viewType, mApp);
        }

        int layout = mLayout;
        if (viewType == ListItemViewHolder.VIEW_TYPE_LOADING) {
            layout = R.layout.list_item_loading;
        } else if (viewType == ListItemViewHolder.VIEW_TYPE_SORT_BUTTON) {
            layout = R.layout.list_item_sort_button;
        }
        // Inflated in the activity's context, so that the rows resolve the app theme's attributes
        return new ListItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), colorPrimary);
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected void onBindViewHolder(ListItemViewHolder holder, int position, final IListContent item) {
        if (item == null) {
            return;
        }

        int viewType = holder.getItemViewType();
        holder.bindToItem(item, viewType, mListener, item.equals(mSelectedItem));
        if (holder instanceof SyncViewHolder) {
            return;
        }

        String type = item.getContentType();
        if ("FAVORITE".equals(type)) {
            // a favourite at one location: "Hall 3 Booth B10"
            holder.bindToItem(item, viewType, mListener, mApp.getString(R.string.booth), mApp);
        } else if ("NewsFilter".equals(type) && holder.mTitleView != null) {
            holder.mTitleView.setText(R.string.news_filter_title);
        } else if ("Loading".equals(type) && mListener != null) {
            // Showing the row asks for the next page; posted, as the list is being laid out.
            holder.mView.post(() -> mListener.onListContentClick(item));
        }

        IListContent content = item.getItem() != null ? item.getItem() : item;
        if (holder.mIconImage != null) {
            loadIcon(holder.mIconImage, content);
        }

        if (content instanceof Exhibitor || content instanceof Event || content instanceof Session) {
            bindFavorite(holder, content);
        } else if (!(content instanceof Hall) && holder.mFavoriteImage != null) {
            holder.mFavoriteImage.setVisibility(View.GONE);
        }
    }

    protected void loadIcon(ImageView view, IListContent item) {
        String url = item.getDisplayIconUrl();
        if (!TextUtils.isEmpty(url)) {
            FairConfiguration config = mApp.getFairConfiguration();
            mApp.loadLogoInto(config != null ? config.buildLogoUrl(url) : url, view);
        } else {
            view.setImageDrawable(null);
        }
    }

    /**
     * Shows the watch list star and the appointment, note, photo and visited tags; a tap on the
     * star adds the item to the watch list or removes it.
     */
    private void bindFavorite(ListItemViewHolder holder, final IListContent content) {
        final FavoriteManager favorites = mApp.getFavoriteManager();
        if (favorites == null || holder.mFavoriteImage == null) {
            return;
        }
        holder.mFavoriteImage.setVisibility(View.VISIBLE);
        holder.setFavorite(favorites.isPinned(content), favorites.isAppointment(content), favorites.isNote(content),
                favorites.isPhoto(content), favorites.isVisited(content), v -> {
                    if (favorites.togglePinned(content)) {
                        notifyDataSetChanged();
                    }
                });
    }

    @Override
    public long getHeaderId(int position) {
        if (!mSectionsEnabled || position < getTopCount()) {
            return -1;
        }
        IListContent item = getItem(position);
        String section = item != null ? item.getSection() : null;
        if (section == null || section.trim().isEmpty()) {
            return -1;
        }
        Long id = mSectionIds.get(section);
        if (id == null) {
            id = (long) mSectionIds.size();
            mSectionIds.put(section, id);
        }
        return id;
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderHolder(mInflater.inflate(R.layout.list_header, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        IListContent item = getItem(position);
        String section = item != null ? item.getSection() : null;
        holder.header.setText(mSortByLocation ? HallMapper.getHallName(mApp, section) : section);
    }

    @Override
    public boolean hasHeaders() {
        return mSectionsEnabled;
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public final TextView header;

        public HeaderHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.header);
        }
    }
}
