/*
 * Lets the user reorder watch-list entries of one content type ("Exhibitor", "Event" or "Session")
 * by dragging. The content type arrives in the fragment arguments and selects the placeholder
 * texts and the title. onResume loads the non-deleted watch-list entries and attaches each entry's
 * model object. Drag moves reported by the touch helper reorder mItems and notify the adapter. The
 * toolbar Done button hands mItems to the favorite manager's reorderItems and pops back to the
 * tabs, while back leaves without saving.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.helper.ItemTouchHelperCallback;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.AbstractBaseModel;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FavoriteStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WatchlistReorderFragment extends AbstractBaseFragment
        implements ItemTouchHelperCallback.ItemTouchHelperAdapter,
                   View.OnClickListener {

    private FastScrollRecyclerView mRecyclerView;
    private FavoriteStickyViewAdapter mAdapter;
    private StickyHeaderDecoration mDecor;
    private ItemTouchHelper mTouchHelper;

    /**
     * The list passed to the adapter in setData. onItemMove reorders it in place, and
     * onFinishReorder saves it in its current order.
     */
    private List<IListContent> mItems;

    private static final String KEY_CONTENT_TYPE = "KEY_CONTENT_TYPE";
    /**
     * Read from the arguments in onCreate. While it is null, onResume loads nothing.
     */
    private String mContentType;

    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceHolderTitle;
    private TextView mPlaceholderSubTitle;

    public WatchlistReorderFragment() {
    }
    
    public static WatchlistReorderFragment newInstance(String contentType) {
        WatchlistReorderFragment fragment = new WatchlistReorderFragment();
        
        Bundle args = new Bundle();
        args.putString(KEY_CONTENT_TYPE, contentType);
        fragment.setArguments(args);
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The current field value is the default, so a missing key leaves mContentType null.
            mContentType = args.getString(KEY_CONTENT_TYPE, mContentType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_watch_list, container, false);

        mRecyclerView = (FastScrollRecyclerView)v.findViewById(R.id.watchList);

        mRecyclerView.setReorderModeEnabled(true);
        final int primaryColor = getPrimaryColor();
        mRecyclerView.setPopupBgColor(primaryColor);
        mRecyclerView.setThumbColor(primaryColor);
        mRecyclerView.setHasFixedSize(true);

        if (getContext() != null) {
            DividerDecoration dividerDecoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.addItemDecoration(dividerDecoration, 0);
        }

        // Both flag sets allow only vertical movement. onItemDismiss is empty, so a dismissal
        // changes no data.
        final int dragFlags = ItemTouchHelperCallback.MOVE_UP | ItemTouchHelperCallback.MOVE_DOWN;
        final int swipeFlags = ItemTouchHelperCallback.MOVE_UP | ItemTouchHelperCallback.MOVE_DOWN;

        final ItemTouchHelperCallback callback = new ItemTouchHelperCallback(this, dragFlags, swipeFlags);
        // Created here but attached only in setData, once an adapter exists.
        mTouchHelper = new ItemTouchHelper(callback);

        // init placeHolderLayout
        final int avatarColor = getHighlightColor();

        mPlaceholderLayout = v.findViewById(R.id.placeholderLayout);

        mPlaceholderImage = (ImageView)v.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(avatarColor);

        mPlaceHolderTitle = (TextView)v.findViewById(R.id.placeholderTitle);
        mPlaceHolderTitle.setTextColor(avatarColor);

        mPlaceholderSubTitle = (TextView)v.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(avatarColor);

        // Any content type other than Event and Session falls back to the exhibitor texts.
        if ("Event".equals(mContentType)) {
            mPlaceHolderTitle.setText(getString(R.string.favorites_events_no_content));
            mPlaceholderSubTitle.setText(getString(R.string.favorites_events_no_content_sub));
        }
        else if ("Session".equals(mContentType)) {
            mPlaceHolderTitle.setText(getString(R.string.favorites_no_sessions));
            mPlaceholderSubTitle.setText(getString(R.string.favorites_no_sessions_subtext));
        }
        else {
            mPlaceHolderTitle.setText(getString(R.string.favorites_exhibitors_no_content));
            mPlaceholderSubTitle.setText(getString(R.string.favorites_exhibitors_no_content_sub));
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is reloaded from the favorite manager on every resume, so an order that was not
        // stored with Done is replaced by the stored order.
        if (isAdded() && mContentType != null) {
            showToolbarButton(R.string.done, this);

            setData(loadData(getActivity(), mContentType));
        }
    }

    /**
     * For each non-deleted entry, the model is looked up by the entry's own content type and
     * attached when found. Entries with no model, including those of unknown types, are kept only
     * if they have a non-empty display title of their own.
     */
    public static List<IListContent> loadData(Activity activity, String contentType) {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(activity);
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(activity);

        List<IListContent> itemList = new ArrayList<IListContent>();
        if (favoriteManager != null && dataModelManager != null && contentType != null) {
            for (WatchListItem item : new WatchListItem.WatchList(favoriteManager.getWatchList(contentType))) {
                // ignore deleted items
                if (item.isDeleted()) {
                    continue;
                }
                
                // try to get real object for items
                AbstractBaseModel model = null;
                String itemContentType = item.getContentType();
                if (itemContentType.equals("Exhibitor")) {
                    model = dataModelManager.getExhibitorById(item.getId(), false);
                }
                else if (itemContentType.equals("Event")) {
                    model = dataModelManager.getEvent(item.getId());
                }
                else if (itemContentType.equals("Session")) {
                    model = dataModelManager.getSession(item.getId());
                }

                if (model != null) {
                    item.setItem(model);
                }
                else if (TextUtils.isEmpty(item.getDisplayTitle())) {
                    continue;
                }

                itemList.add(item);
            }
        }
        
        return itemList;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setData(List<IListContent> itemList) {
        // Stored even before the views exist. The adapter and placeholder are updated only once
        // the views are there.
        mItems = itemList;

        MesseFrankfurtApp fairApp = getFairApp();
        
        // setup list
        if (mRecyclerView != null && fairApp != null) {

            // Each call builds a new adapter and a new sticky-header decoration. The previous
            // decoration is removed first so decorations do not pile up. Index 1 places it after
            // the divider added at index 0.
            mAdapter = new FavoriteStickyViewAdapter(fairApp, mItems, null, R.layout.list_item_exhibitor,
                    getHighlightColor());
            mAdapter.setShowProgram(true);
            mAdapter.setSectionsEnabled(false, false);

            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mAdapter);
            mRecyclerView.addItemDecoration(mDecor, 1);
            mRecyclerView.setAdapter(mAdapter);
            
            // On later calls, attaching the same helper to the same RecyclerView has no effect in
            // ItemTouchHelper.
            mTouchHelper.attachToRecyclerView(mRecyclerView);
            mAdapter.setReorderEnabled(true);

            mDecor.clearHeaderCache();
        }

        if (mPlaceholderLayout != null) {
            // The placeholder is visible only for an empty list.
            mPlaceholderLayout.setVisibility(itemList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onItemDismiss(int position) {}

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adapter positions are mapped to indices in mItems, and the item is moved one step at a
        // time. For example, moving from 1 to 4 swaps (1,2), (2,3) and (3,4), which puts the item
        // at 4 and shifts the items at 2 to 4 up by one. Swaps with an index outside the list are
        // skipped.
        final IListContent fromItem = mAdapter.getItem(fromPosition);
        final IListContent toItem = mAdapter.getItem(toPosition);

        int index1 = mItems.indexOf(fromItem);
        int index2 = mItems.indexOf(toItem);

        if (index1 < index2){
            for (int i = index1; i < index2; i++) {
                if(mItems.size()>i+1 && i>=0)
                    Collections.swap(mItems, i , i + 1);  //positions get swapped in mItems; no need to swap them in mAdapter.getItem(x)
            }
        } else {
            for (int i = index1; i > index2; i--) {
                if(mItems.size() > i && i > 0)
                    Collections.swap(mItems, i , i - 1);
            }
        }

        if (mAdapter != null){
            // The adapter is notified with the original positions. Returning true accepts the
            // move.
            mAdapter.notifyItemMoved(fromPosition, toPosition);
        }

        return true;
    }

    public void onFinishReorder() {
        // Removes the Done button before leaving.
        showToolbarButton(0, null);

        // store new order
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (favoriteManager != null) {
            // Stores the order of mItems, including entries kept only for their display title.
            favoriteManager.reorderItems(mItems, mContentType);
        }

        // show parent, containing tabs, again
        popToFragment(WatchListTabsFragment.class);
    }

    @Override
    public void onClick(View v) {
        onFinishReorder();
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Uses the same content-type mapping as the placeholder texts.
        if ("Event".equals(mContentType)) {
            return activity.getString(R.string.sort_reorder_event);
        }
        else if ("Session".equals(mContentType)) {
            return activity.getString(R.string.sort_reorder_session);
        }
        else {
            return activity.getString(R.string.sort_reorder_exhibitor);
        }
     }

    @Override
    public boolean onBackPressed() {
        // Back never calls reorderItems, so drag changes are not stored.
        showToolbarButton(0, null);
        return super.onBackPressed();
    }

    @Override
    public int getFragmentType() {
        return TYPE_MODAL;
    }
}
