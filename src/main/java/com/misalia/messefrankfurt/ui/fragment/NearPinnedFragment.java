/*
 * Shows the beacons on the "Beacon" watch list as swipeable cards and offers an undo banner after
 * each removal. onCreateView builds mItems from FavoriteManager's watch list through
 * BeaconApp.createBeaconListItem and hands it to the adapter. A left swipe reaches onItemDismiss,
 * which removes the entry from the watch list and the adapter and slides the banner up. Tapping
 * the banner restores both the card and the watch-list entry, and the banner slides down after 5
 * seconds if it is not tapped. Between onResume and onPause the fragment also listens for
 * watch-list changes, so edits made elsewhere add or remove cards here.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.BeaconApp;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.helper.ItemTouchHelperCallback;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.adapter.BeaconCardListContentRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Fragment to display pinned/saved messages.
 * A {@link RecyclerView} has swipe-to-dismiss functionality so the user can remove messages from the watch list.
 */
public class NearPinnedFragment extends AbstractBaseFragment implements ItemTouchHelperCallback.ItemTouchHelperAdapter, Animation.AnimationListener, FavoriteManager.OnWatchListChangeListener {

    private RecyclerView mRecyclerView;
    private BeaconCardListContentRecyclerViewAdapter mAdapter;
    /**
     * Stays null when the app is missing or BLE is not ready; onItemDismiss then does nothing.
     */
    private ArrayList<BeaconListItemModel> mItems;
    private LinearLayout mPlaceHolderLayout;
    private TextView mPlaceHolderText;
    private TextView mPlaceholderSubText;
    private LinearLayout mDeleteNotificationLayout;
    private TextView mDeleteInfoText;
    private TextView mDeleteText;
    private Animation mSlideUp;
    private Animation mSlideDown;
    private DatabaseManager databaseModel;
    /**
     * Kept as one instance because removeCallbacks in onAnimationEnd can only cancel a post made
     * with this same Runnable reference.
     */
    private final Runnable mHideDeleteNotification = new Runnable() {
        @Override
        public void run() {
            mDeleteNotificationLayout.startAnimation(mSlideDown);
        }
    };

    public NearPinnedFragment() {
    }

    /**
     * The argument bundle is empty; it exists so the fragment has arguments when the system
     * recreates it.
     */
    public static NearPinnedFragment newInstance() {
        NearPinnedFragment fragment = new NearPinnedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MesseFrankfurtApp app;

        View view = inflater.inflate(R.layout.fragment_near_pinned_list, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.beaconList);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        mPlaceHolderLayout = (LinearLayout) view.findViewById(R.id.placeholderLayout);
        // Hidden only until showHidePlaceHolder runs at the end of onCreateView and decides from
        // the adapter's item count.
        mPlaceHolderLayout.setVisibility(View.GONE);

        mPlaceHolderText = (TextView) view.findViewById(R.id.placeholderTitle);
        mPlaceHolderText.setTextColor(getHighlightColor());
        mPlaceholderSubText = (TextView) view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubText.setTextColor(getHighlightColor());

        app = getFairApp();
        if (app != null) {
            // Without BLE no adapter is created, so the list stays empty and the placeholder shows
            // the not-supported text with no subtitle.
            if (!app.deviceIsBleReady()) {
                mPlaceHolderText.setText(getString(R.string.near_ble_not_supported));
                mPlaceholderSubText.setVisibility(View.GONE);
            } else {
                mPlaceHolderText.setText(getString(R.string.near_pinned_placeholder));

                mItems = new ArrayList<>();
                final FavoriteManager favoriteManager = app.getFavoriteManager();
                if (favoriteManager != null) {
                    // "Beacon" is the same list key used by removeItem and storeItem below; the
                    // card order follows the watch-list order.
                    WatchListItem.WatchList beaconList = favoriteManager.getWatchList("Beacon");
                    if (beaconList != null) {
                        for (WatchListItem beacon : beaconList) {
                            addBeaconToList(beacon.getId());
                        }
                    }
                }

                IListContent.OnClickListener listener = getListContentOnClickListener();
                // The adapter is built for each new view, on the new list. Later inserts and
                // removals go through the adapter, not through mItems directly.
                if ((mItems != null) && (mRecyclerView != null)) {
                    mAdapter = new BeaconCardListContentRecyclerViewAdapter(
                            app,
                            mItems,
                            listener,
                            R.layout.fragment_near_card_layout,
                            getHighlightColor()
                    );
                    mRecyclerView.setAdapter(mAdapter);
                }
            }
        }

        // attach item touch helper
        ItemTouchHelper.Callback callback =
                new ItemTouchHelperCallback(this,
                        ItemTouchHelperCallback.MOVE_LEFT,
                        ItemTouchHelperCallback.MOVE_LEFT);
        // Attached even when no adapter was set; swipes are reported back to this fragment's
        // onItemDismiss.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mDeleteNotificationLayout = (LinearLayout) view.findViewById(R.id.deleteNotification);
        mDeleteInfoText = (TextView) view.findViewById(R.id.infoText);
        mDeleteText = (TextView) view.findViewById(R.id.deleteText);

        // If the app is null both animations stay null, and the banner's visibility is left as the
        // layout defines it.
        if (app != null) {
            mSlideDown = AnimationUtils.loadAnimation(app, R.anim.slide_down);
            mSlideDown.setAnimationListener(this);
            mSlideUp = AnimationUtils.loadAnimation(app, R.anim.slide_up);
            mSlideUp.setAnimationListener(this);
            mDeleteNotificationLayout.setVisibility(View.GONE);
        }

        // Must run after the adapter is set, since it reads the adapter's item count.
        showHidePlaceHolder();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            FavoriteManager favoriteManager = app.getFavoriteManager();
            if (favoriteManager != null) {
                // Registered only while resumed; changes made while paused are not delivered, and
                // the card list is not rebuilt on resume.
                favoriteManager.addOnWatchListChangeListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            FavoriteManager favoriteManager = app.getFavoriteManager();
            if (favoriteManager != null) {
                favoriteManager.removeOnWatchListChangeListener(this);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // When this page becomes visible while resumed, all cards are rebound so their content
        // reflects current data.
        if (isResumed() && menuVisible) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /****************************
     * Beacon list management
     * **************************/

    private void addBeaconToList(String beaconId) {
        Log.i("Add Beacon", "added Beacon: " + beaconId);

        // Ids for which no list item can be built are logged but never shown, so there can be
        // fewer cards than watch-list entries.
        BeaconListItemModel newBeaconListItem = BeaconApp.createBeaconListItem(beaconId, getDatabaseManager());
        if (newBeaconListItem != null) {
            mItems.add(newBeaconListItem);
        }
    }

    private void showHidePlaceHolder() {
        // The placeholder also shows when there is no adapter at all, such as when the app is
        // missing or BLE is not ready.
        if ((mAdapter != null) && (mAdapter.getItemCount() > 0)) {
            mPlaceHolderLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mPlaceHolderLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /****************************
     * ItemTouchHelper
     * **************************/

    @Override
    public void onItemDismiss(int position) {
        MesseFrankfurtApp app = getFairApp();
        // position indexes mItems. The card is removed only if FavoriteManager reports the
        // watch-list removal succeeded.
        if ((app != null) && (mItems != null) && (mItems.size() > 0)) {
            final BeaconListItemModel delBeacon = mItems.get(position);
            if (delBeacon != null) {
                String id = delBeacon.getId();
                if ((id != null) && (!id.isEmpty())) {
                    boolean removed = app.getFavoriteManager().removeItem(id, "Beacon", false);
                    if (removed) {
                        if (mAdapter != null) {
                            // remove item from RecyclerView
                            mAdapter.removeItemAtPosition(position);

                            // show delete notification
                            showDeleteNotification(delBeacon, position);

                            // hide/show place holder
                            showHidePlaceHolder();
                        }
                    } else if (mAdapter != null) {
                        // restore the swiped card view
                        mAdapter.notifyItemChanged(position);
                    }
                }
            }
        }
    }

    /****************************
     * Animation
     * **************************/

    @Override
    public void onAnimationStart(Animation animation) {
        // Making the banner unclickable during the slide-down stops a second undo tap from
        // restoring the card twice.
        if ((mDeleteNotificationLayout != null) && (animation == mSlideDown)) {
            mDeleteNotificationLayout.setClickable(false);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mDeleteNotificationLayout != null) {
            if (animation == mSlideUp) {
                // The banner becomes clickable again only once the slide-up has finished.
                mDeleteNotificationLayout.setClickable(true);
                mDeleteNotificationLayout.setVisibility(View.VISIBLE);

                // set timer for this notification, on timer event => start slide down animation
                mDeleteNotificationLayout.postDelayed(mHideDeleteNotification, 5000);
            } else if (animation == mSlideDown) {
                mDeleteNotificationLayout.setVisibility(View.GONE);

                // This clears the pending 5 second auto-hide. Without it, a slide-down started by
                // undo would be followed by a second slide-down later.
                mDeleteNotificationLayout.removeCallbacks(mHideDeleteNotification);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /****************************
     * Delete Button
     * **************************/

    private void saveBeaconAgain(String id, String title, String text, int position) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            // The watch list index is taken from the card before the restored one, so the restored
            // beacon returns to the index it was swiped from.
            int index = 0;
            // Example: undo at position 3 reads the id of mItems[2]. If that id sits at watch-list
            // index 4, the restored item is stored at index 5. At position 0, or when the previous
            // id is not on the list, it goes to index 0.
            if ((position > 0) && (mItems != null) && (position <= mItems.size())) {
                String prevId = mItems.get(position - 1).getId();
                WatchListItem.WatchList beaconList = app.getFavoriteManager().getWatchList("Beacon");
                if ((prevId != null) && (beaconList != null)) {
                    int i = 0;
                    for (WatchListItem entry : beaconList) {
                        if (prevId.equals(entry.getId())) {
                            index = i + 1;
                            break;
                        }
                        i++;
                    }
                }
            }
            app.getFavoriteManager().storeItem(new WatchListItem(id, title, text, "Beacon"), index);
        }
    }

    /**
     * The work is posted to the UI thread because it touches views. Each call replaces the click
     * listener, so the banner only undoes the most recent removal, at its captured position.
     */
    private void showDeleteNotification(final BeaconListItemModel beacon, final int position) {
        if (mDeleteNotificationLayout != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeleteNotificationLayout.setVisibility(View.VISIBLE);
                        mDeleteNotificationLayout.startAnimation(mSlideUp);
                        mDeleteNotificationLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mAdapter != null) {
                                    // The card is put back before the banner slides down; the
                                    // slide-down's end handler then cancels the pending auto-hide.
                                    mAdapter.addItemAtPosition(beacon, position);

                                    mDeleteNotificationLayout.startAnimation(mSlideDown);

                                    // store beacon again in database
                                    saveBeaconAgain(beacon.getId(), beacon.getDisplayTitle(), beacon.getDisplaySubTitle(), position);

                                    // hide/show place holder
                                    showHidePlaceHolder();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /****************************
     * OnWatchListChangeListener
     * **************************/

    @Override
    public void onWatchListChanged(String itemId, boolean added) {
        if (mAdapter != null) {
            // An item is built from the id even for removals, because adapter.removeItem matches
            // on an item and returns the position the undo needs. If no item can be built, the
            // change is ignored.
            BeaconListItemModel item = BeaconApp.createBeaconListItem(itemId, getDatabaseManager());
            if (added) {
                // add new item to list
                if (item != null) {
                    // add item to adapter
                    mAdapter.addItemAtPosition(item, mAdapter.getItemCount());

                    // hide/show place holder
                    showHidePlaceHolder();
                }
            } else if (item != null) {
                // remove item
                int position = mAdapter.removeItem(item);

                // show delete notification
                showDeleteNotification(item, position);

                // hide/show place holder
                showHidePlaceHolder();
            }
        }
    }
}
