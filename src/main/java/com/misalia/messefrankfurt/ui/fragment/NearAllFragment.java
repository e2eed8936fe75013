/*
 * Shows the nearby beacons the app detects as a card list and updates it live through BeaconApp
 * listener callbacks while the fragment is resumed. onCreateView builds the adapter over the app's
 * detected beacons unless the device is not BLE-ready; in that case the adapter stays null and
 * only the placeholder shows. showHidePlaceHolder switches between placeholder and list by the
 * adapter's item count, and showBluetoothView picks the placeholder texts and the enable button.
 * onResume registers the listener and disables app notifications, and onPause undoes both. A
 * scroll-to-top button appears after adds or removes in a list that is longer than two items and
 * whose last item is not fully visible.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.BeaconApp;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.BeaconCardListContentRecyclerViewAdapter;

import java.util.ArrayList;

public class NearAllFragment extends AbstractBaseFragment implements BeaconApp.FairBeaconListener, View.OnClickListener {


    /**
     * The list returned by getDetectedBeacons, which is handed to the adapter.
     */
    private ArrayList<BeaconListItemModel> mItems;
    private RecyclerView mRecyclerView;
    private TextView mTopScroll;
    private RelativeLayout mPlaceHolderLayout;
    private TextView mPlaceHolderText;
    private TextView mPlaceHolderSubtitle;
    private TextView mButtonText;
    private LinearLayout mButton;
    private BeaconCardListContentRecyclerViewAdapter mAdapter;

    public NearAllFragment() {
        // Required empty public constructor
    }


    public static NearAllFragment newInstance() {
        NearAllFragment fragment = new NearAllFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_near_list, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.beaconList);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Any downward scroll (dy > 0) hides the top button, and so does an upward scroll while it
        // is visible; only add or remove callbacks show it again.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 || (dy < 0 && mTopScroll.getVisibility() == View.VISIBLE)) {
                    mTopScroll.setVisibility(View.GONE);
                }
            }
        });

        int color = getHighlightColor();
        int textColor = calculateTextColor(color);
        mTopScroll = (TextView) view.findViewById(R.id.toTopButton);
        mTopScroll.setVisibility(View.GONE);
        mTopScroll.setTextColor(textColor);
        // The button's background drawable is tinted with the highlight colour, and its text uses
        // calculateTextColor of that colour; the cast assumes the background is a
        // GradientDrawable.
        GradientDrawable shape = (GradientDrawable) mTopScroll.getBackground();
        if (shape != null) {
            shape.setColor(color);
        }
        mTopScroll.setOnClickListener(this);

        mPlaceHolderLayout = (RelativeLayout) view.findViewById(R.id.placeholderLayout);
        mPlaceHolderLayout.setVisibility(View.GONE);
        mPlaceHolderText = (TextView)view.findViewById(R.id.placeholderText);
        mPlaceHolderText.setTextColor(getHighlightColor());
        mPlaceHolderSubtitle = (TextView)view.findViewById(R.id.placeholderSubtitle);
        mPlaceHolderSubtitle.setTextColor(getHighlightColor());

        mButton = (LinearLayout) view.findViewById(R.id.activateBluettothButton);
        mButtonText = (TextView) view.findViewById(R.id.buttonText);
        mButtonText.setBackgroundColor(getHighlightColor());
        mButton.setOnClickListener(this);

        MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null) {
            // When BLE is not ready, the enable button is hidden and no adapter is created, so
            // showHidePlaceHolder below shows the placeholder.
            if (!fairApp.deviceIsBleReady()) {
                mPlaceHolderText.setText(getString(R.string.near_ble_not_supported));
                mPlaceHolderSubtitle.setText(getString(R.string.near_ble_not_supported_description));
                mButton.setVisibility(View.GONE);
            }
            else {
                mItems = fairApp.getDetectedBeacons();
                IListContent.OnClickListener onClickListener = getListContentOnClickListener();
                if (mRecyclerView != null) {
                    mAdapter = new BeaconCardListContentRecyclerViewAdapter(fairApp, mItems, onClickListener, R.layout.fragment_near_card_layout, getHighlightColor());
                    mRecyclerView.setAdapter(mAdapter);
                }
            }
        }

        // Sets the first placeholder-or-list state from whatever the adapter holds at creation.
        showHidePlaceHolder();

        return view;
    }


    /**
     * Chooses the texts in priority order: BLE not supported, location permission missing,
     * Bluetooth on but nothing shown, then Bluetooth off. Only the last case shows the enable
     * button. Without a MainActivity host, permission counts as granted.
     */
    private void showBluetoothView(boolean enabled) {
        MesseFrankfurtApp fairApp = getFairApp();

        if (fairApp == null || !fairApp.deviceIsBleReady()) {
            mPlaceHolderText.setText(getString(R.string.near_ble_not_supported));
            mPlaceHolderSubtitle.setText(getString(R.string.near_ble_not_supported_description));
            mButton.setVisibility(View.GONE);
        }
        else {
            boolean locationPermission = true;
            if (getActivity() instanceof MainActivity) {
                locationPermission = ((MainActivity)getActivity()).checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!locationPermission) {
                mPlaceHolderText.setText(getString(R.string.permission_location_title));
                mPlaceHolderSubtitle.setText(getString(R.string.permission_location_info));
                mButton.setVisibility(View.GONE);
            }
            else if (enabled) {
                mPlaceHolderText.setText(getString(R.string.near_placeholder));
                mPlaceHolderSubtitle.setText(getString(R.string.near_placeholder_description));
                mButton.setVisibility(View.GONE);
            }
            else {
                mPlaceHolderText.setText(getString(R.string.near_enable_bluetooth));
                mPlaceHolderSubtitle.setText(getString(R.string.near_enable_bluetooth_description));
                mButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebinds the cards when the fragment is made visible while already resumed.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (isResumed() && visible && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        MesseFrankfurtApp fairApp = getFairApp();
        // Registering the listener routes addBeacon, removeBeacon and onBluetoothStatusChange to
        // this fragment, and the placeholder texts are refreshed from the app's current Bluetooth
        // status.
        if (fairApp != null && fairApp.deviceIsBleReady()) {
            fairApp.disableNotifications();
            fairApp.setBeaconListener(this);
            showBluetoothView(fairApp.getBluetoothStatus() == 1);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        MesseFrankfurtApp fairApp = getFairApp();
        // Restores app notifications and drops the listener, so callbacks stop while the fragment
        // is not resumed.
        if (fairApp != null && fairApp.deviceIsBleReady()) {
            fairApp.enableNotifications();
            fairApp.removeBeaconListener();
        }
    }

    private void showHidePlaceHolder() {
        // Guards against calls before onCreateView has assigned the views.
        if (mPlaceHolderLayout != null && mRecyclerView != null && mTopScroll != null) {
            if (mAdapter != null && mAdapter.getItemCount() > 0) {
                mPlaceHolderLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            else {
                mPlaceHolderLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mTopScroll.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Example: with 5 cards and the last fully visible position at 3, 3 < 4 and 5 > 2, so the
     * button shows; with 2 cards or fewer it never shows. Afterwards the placeholder state is
     * rechecked, since the count may have changed.
     */
    private void showHideTopScrollButton() {
        if (mRecyclerView != null && mTopScroll != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (layoutManager != null && mAdapter != null
                    && layoutManager.findLastCompletelyVisibleItemPosition() < mAdapter.getItemCount() - 1
                    && mAdapter.getItemCount() > 2) {
                mTopScroll.setVisibility(View.VISIBLE);
            } else {
                mTopScroll.setVisibility(View.GONE);
            }
        }

        showHidePlaceHolder();
    }


    @Override
    public void addBeacon(final BeaconListItemModel item) {
        Log.i("Beacon", "Added Beacon: " + item.getId());
        if (getActivity() != null && mAdapter != null && item != null) {
            // To update UI
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.addItem(item);
                    showHideTopScrollButton();
                }
            });
        }
    }


    @Override
    public void removeBeacon(final BeaconListItemModel item) {
        Log.i("Fragment Exit", "Region:" + item.getId());
        if (getActivity() != null && mAdapter != null && item != null) {

            // To update UI
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.removeItem(item);
                    showHideTopScrollButton();
                }
            });
        }
    }


    @Override
    public void onBluetoothStatusChange(boolean on) {
        // Updates only the placeholder texts and button; whether the list or the placeholder shows
        // is still decided by the item count.
        showBluetoothView(on);
    }

    @Override
    public void onClick(View v) {
        // Scrolls smoothly to the first card and hides the button at once.
        if (v == mTopScroll) {
            mRecyclerView.smoothScrollToPosition(0);
            mTopScroll.setVisibility(View.GONE);
        }
        else if (v == mButton) {
            // Hides the enable button, asks the app to turn Bluetooth on, then asks MainActivity
            // for coarse location permission with the titles shown if it is denied.
            MesseFrankfurtApp fairApp = getFairApp();
            mButton.setVisibility(View.GONE);
            if (fairApp != null) {
                fairApp.setBluetooth(true);
            }

            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).askForPermission(Manifest.permission.ACCESS_COARSE_LOCATION, MainActivity.PERMISSION_REQUEST_COARSE_LOCATION, getString(R.string.permission_denied_title), getString(R.string.permission_location_info));
            }
        }
    }
}
