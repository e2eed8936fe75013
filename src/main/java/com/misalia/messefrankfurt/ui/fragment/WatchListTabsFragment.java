/*
 * Hosts the watch list as swipeable tabs: exhibitors always, plus events and sessions when the
 * fair configuration enables them. Tabs are rebuilt on each resume, and the selected tab is saved
 * under "favorites_tab" on pause so it is restored next time. The fragment also coordinates
 * pull-to-sync. A child tab's pull gesture reaches startSync, which runs the watch-list
 * synchronization. The result is broadcast to the registered child listeners as start and end
 * events, and isSyncing lets a child that attaches mid-sync show the running state. The options
 * menu opens the account screen or shares the favorites as HTML text with an optional zip
 * attachment.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FragmentViewPagerAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.utils.ZipUtil;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WatchListTabsFragment extends AbstractAdFragment implements
        PullToRefreshRecyclerview.OnPullDownToSyncListener {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FragmentViewPagerAdapter mAdapter;

    /**
     * Child tabs that mirror sync progress; created lazily on the first registration.
     */
    private ArrayList<OnPullToRefreshSyncListener> mOnPullToRefreshSyncListenerList;
    /**
     * True between pullToRefreshSyncStarted and pullToRefreshSyncEnded, so a child attaching
     * during a sync can show the spinner at once.
     */
    private boolean isSyncing;
    /**
     * Index of the tab to select; loaded from settings in onCreateView and written back in
     * onPause.
     */
    private int position = 0;

    public static WatchListTabsFragment newInstance() {
        WatchListTabsFragment instance = new WatchListTabsFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null && getActivity() != null) {
            SettingsManager settingsManager = app.getSettingsManager();
            if (settingsManager != null) {
                // Restores the last selected tab; createTabs applies it once the adapter exists.
                position = settingsManager.getIntValue("favorites_tab");
                try {
                    String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                    Log.e("Versionscode", version);
                    String stored_version = settingsManager.getStringValue("versioncode");
                    Log.e("VersionscodeStored", String.valueOf(stored_version));
                    if (version != null) {
                        // A missing or different stored versionName means first launch or an app
                        // update, so the login prompt appears at most once per installed version
                        // and only for users not logged in.
                        if (stored_version == null || !stored_version.equals(version)) {
                            if (!isLoggedIn())
                                showLoginPopup();

                            // Stored even when the user is logged in, so the prompt is not offered
                            // again for this version.
                            settingsManager.storeStringValue("versioncode", version);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("NameNotFoundException", String.valueOf(e));
                    e.printStackTrace();
                }
            }
        }

        View V = inflater.inflate(R.layout.fragment_watchlist_tabs, container, false);
        mTabLayout = V.findViewById(R.id.tabs);
        mTabLayout.setBackgroundColor(getPrimaryColor());
        int foreColor = getPrimaryForeColor();
        // Unselected tabs use the fore color with its alpha replaced by 0xa0 while selected tabs
        // use it unchanged; for example a fore color of 0xffffffff gives 0xa0ffffff.
        mTabLayout.setTabTextColors(0xa0000000 | (0x00ffffff & foreColor), foreColor);
        mTabLayout.setSelectedTabIndicatorColor(foreColor);

        mViewPager = V.findViewById(R.id.viewpager);

        mTabLayout.setupWithViewPager(mViewPager);

        // Keeps the tab strip in step with swipes and records a page view each time a tab is
        // selected; the count check guards against a position beyond the current adapter.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(
                mTabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (mAdapter != null && mAdapter.getCount() > position) {
                    trackPage(mAdapter.getItem(position));
                }
            }
        });


        //ad
        FrameLayout adContainer = (FrameLayout) V.findViewById(R.id.adContainer);
        initAdView(adContainer);


        return V;
    }

    /**
     * Builds a fresh adapter on every call. The exhibitor tab is always first and the optional
     * tabs follow in a fixed order, so the saved index refers to that order.
     */
    private void createTabs() {
        final FairConfiguration fairConfig = getFairConfiguration();

        mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
        mAdapter.addFragment(WatchlistExhibitorFragment.newInstance(), getString(R.string.label_exhibitor));

        if (fairConfig != null && fairConfig.isDashboardItemEnabled("events")) {
            mAdapter.addFragment(WatchlistEventFragment.newInstance(), getString(R.string.label_events));
        }
        if (fairConfig != null && fairConfig.isDashboardItemEnabled("sessions")) {
            mAdapter.addFragment(WatchlistSessionFragment.newInstance(), getString(R.string.favorites_sessions));
        }

        if (mViewPager != null) {
            mViewPager.setAdapter(mAdapter);
        }
        // setCurrentItem fires onPageSelected only when the page changes, so the unchanged case
        // tracks the page directly to log exactly one view either way.
        if (mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position);
        } else {
            trackPage(mAdapter.getItem(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The menu is enabled only while resumed and disabled again in onPause, so the watch-list
        // menu appears only while this fragment is in front.
        setHasOptionsMenu(true);

        // Tabs are built only inside MainActivity.
        if (getActivity() instanceof MainActivity) {
            createTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        setHasOptionsMenu(false);

        if (mViewPager != null) {
            // Saves the visible tab so the next onCreateView or onResume reopens it.
            position = mViewPager.getCurrentItem();
            final MesseFrankfurtApp app = getFairApp();
            if (app != null) {
                SettingsManager settingsManager = app.getSettingsManager();
                if (settingsManager != null) {
                    settingsManager.storeIntValue("favorites_tab", position);
                }
            }
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        final FairConfiguration fairConfig = activity.getFairConfiguration();
        if (fairConfig != null) {
            return fairConfig.getTitle("watch_list");
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.watchlist_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        TintUtils.tintAllIcons(menu, getPrimaryForeColor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_account_sync) {
            showMyAccount();
        } else if (item.getItemId() == R.id.options_sendto) {
            exportWatchList();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the sync requested by a pull gesture. Every branch that reaches
     * pullToRefreshSyncStarted later calls onItemsLoadComplete, so listeners always get a matching
     * endSync. Nothing happens if the app or either manager is unavailable.
     */
    protected void onSynchronize() {
        final MesseFrankfurtApp app = getFairApp();
        final SettingsManager  settingsManager = app != null ? app.getSettingsManager() : null;
        final DataSyncManager dataSyncManager = app != null ? app.getDataSyncManager() : null;
        if (app != null && settingsManager != null && dataSyncManager != null) {
            if (isLoggedIn()) {
                // Listeners are told the sync started before the network check, so the offline
                // branch below must end it with its own message.
                pullToRefreshSyncStarted(getString(R.string.watchlist_sync));
                if (app.isNetworkAvailable()) {
                    trackAction("contact_mf","ECOM_5", "synchronization_myaccount");

                    dataSyncManager.synchronizeWatchList(new DataSyncManager.DataSyncCallback<String>() {

                        @Override
                        public void onError(com.misalia.messefrankfurt.model.Error error) {
                            // A null error is reported as code 0 with an empty message.
                            int errorCode = error != null ? error.getCode() : 0;
                            String errorMsg = error != null ? error.getMessage() : "";
                            onSyncResponse(errorCode, errorMsg);
                        }

                        @Override
                        public void onSuccess(String result) {
                            // getString needs an attached fragment, so a success that arrives
                            // after detaching is dropped.
                            if (isAdded()) {
                                onSyncResponse(0, getString(R.string.watchlist_sync_success));
                            }
                        }
                    });
                } else {
                    String msg = getString(R.string.watchlist_alert_no_connection);
                    onItemsLoadComplete(msg);
                }
            } else {
                // not logged in...
                showLoginPopup();
                // Starts and ends at once with the login message, so the child's pull spinner
                // stops and shows why nothing was synced.
                pullToRefreshSyncStarted(null);
                String msg = getString(R.string.watchlist_login_msg);
                onItemsLoadComplete(msg);
            }
        }
    }

    /**
     * The error code is not used; only the message reaches the listeners.
     */
    private void onSyncResponse(int errorCode, String msg) {
        onItemsLoadComplete(msg);
    }

    private void onItemsLoadComplete(String message) {
        // Detached fragments skip notification; isSyncing then stays true until a later end.
        if (isAdded()) {
            pullToRefreshSyncEnded(message);
        }
    }

    private void showMyAccount() {
        MyAccountFragment fragment = MyAccountFragment.newInstance();
        fragment.setFragmentType(3);
        showFragment(fragment);
    }

    /**
     * Reads the login flag under the key "myacount_loggedin"; with no app or settings the user
     * counts as logged out.
     */
    private boolean isLoggedIn() {
        final MesseFrankfurtApp app = getFairApp();
        final SettingsManager  settingsManager = app != null ? app.getSettingsManager() : null;
        if (settingsManager != null) {
            return settingsManager.getBooleanValue("myacount_loggedin");
        }
        return false;
    }

    /**
     * Non-cancelable dialog whose positive button opens the account screen with fragment type 3,
     * the same screen as the account-sync menu item.
     */
    private void showLoginPopup() {
        String msg = getString(R.string.watchlist_login_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        builder.setMessage(msg)
                .setCancelable(false);
        builder.setPositiveButton(getString(R.string.myaccount_login).toUpperCase(), (dialog, which) -> {
            MyAccountFragment fragment = MyAccountFragment.newInstance();
            fragment.setFragmentType(3);
            showFragment(fragment);
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());
        final AlertDialog alert = builder.create();
        // Buttons exist only after show(), so the tint is applied afterwards and skipped when no
        // highlight color (0) is set.
        alert.show();
        Button okBtn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancelBtn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (okBtn != null && getHighlightColor() != 0 && cancelBtn != null) {
            okBtn.setTextColor(getHighlightColor());
            cancelBtn.setTextColor(getHighlightColor());
        }
    }

    /*
    *  OnPullDownToSyncListener
    */
    @Override
    public void startSync() {
        onSynchronize();
    }

    /*
    *  OnPullToRefreshSyncListener
    */
    public void addOnPullToRefreshSyncListener(OnPullToRefreshSyncListener listener) {
        if (mOnPullToRefreshSyncListenerList == null) {
            mOnPullToRefreshSyncListenerList = new ArrayList<>();
        }
        mOnPullToRefreshSyncListenerList.add(listener);
    }

    public void removeOnPullToRefreshListener(OnPullToRefreshSyncListener listener) {
        if (mOnPullToRefreshSyncListenerList != null) {
            mOnPullToRefreshSyncListenerList.remove(listener);
        }
    }

    /**
     * Sets the flag before notifying, so a listener that checks isSyncing during the callback sees
     * the new state.
     */
    public void pullToRefreshSyncStarted(String message) {
        isSyncing = true;
        if (mOnPullToRefreshSyncListenerList != null && mOnPullToRefreshSyncListenerList.size() > 0) {
            for (OnPullToRefreshSyncListener listener : mOnPullToRefreshSyncListenerList) {
                listener.startSync(message);
            }
        }
    }

    public void pullToRefreshSyncEnded(String message) {
        isSyncing = false;
        if (mOnPullToRefreshSyncListenerList != null && mOnPullToRefreshSyncListenerList.size() > 0) {
            for (OnPullToRefreshSyncListener listener : mOnPullToRefreshSyncListenerList) {
                listener.endSync(message);
            }
        }
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public interface OnPullToRefreshSyncListener {
        void startSync(String message);
        void endSync(String message);

    }

    /**
     * Builds a share intent for all favorites. One zip named after the fair title collects
     * whatever files ZipUtil adds for each item, and an HTML body lists exhibitors then events.
     * Sections with no favorites are left out.
     */
    private void exportWatchList() {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());

        if (getActivity() != null && favoriteManager != null && dataModelManager != null && getFairConfiguration() != null) {
            String title = getFairConfiguration().getTitle();

            File tempDir = FileUtils.getDir(getActivity(), "temp");
            File zipFile = new File(tempDir, String.format("%s.zip", title));
            ZipUtil zipUtil = new ZipUtil(zipFile);
            int fileCount = 0;

            StringBuilder sb = new StringBuilder();

            // getFavorites skips deleted entries and drops stale ones from the watch list, so an
            // export also prunes events that no longer exist.
            List<Exhibitor> exhibitors = WatchlistExhibitorFragment.getFavorites(favoriteManager, dataModelManager);
            if (exhibitors.size() > 0) {
                String header = getString(R.string.label_exhibitor);
                sb.append(String.format("<p><b>%s</b></p>", header));

                for (IListContent content : exhibitors) {
                    WatchListItem watchListItem = favoriteManager.getWatchListItem(content);
                    // The returned count is summed so the archive is attached only when it holds
                    // at least one file.
                    int count = zipUtil.addWatchListItem(getActivity(), header, watchListItem);
                    fileCount += count;
                    String txt = formatExhibitor(content.getItem(), watchListItem.isVisited(), watchListItem.getNote());
                    // The formatters return an empty string for content of another type, and that
                    // item is left out of the body.
                    if (!TextUtils.isEmpty(txt)) {
                        sb.append(String.format("<li><ul>%s</ul></li>", txt));
                    }
                }
            }

            List<Event> events = WatchlistEventFragment.getFavorites(favoriteManager, dataModelManager);
            if (events.size() > 0) {
                String header = getString(R.string.label_events);
                sb.append(String.format("<p><b>%s</b></p>", header));

                for (IListContent content : events) {
                    WatchListItem watchListItem = favoriteManager.getWatchListItem(content);
                    int count = zipUtil.addWatchListItem(getActivity(), header, watchListItem);
                    fileCount += count;
                    String txt = formatEvent(content.getItem(), watchListItem.isVisited(), watchListItem.getNote());
                    if (!TextUtils.isEmpty(txt)) {
                        sb.append(String.format("<li><ul>%s</ul></li>", txt));
                    }
                }
            }

            // Closed before the intent is built so the shared archive is complete.
            zipUtil.close();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/html");
            if (fileCount > 0) {
                // The zip is shared through a content URI, and FLAG_GRANT_READ_URI_PERMISSION lets
                // the receiving app read it.
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileProviderUri(getActivity(), zipFile));
            }
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Html.fromHtml turns the markup into styled text for apps that take EXTRA_TEXT.
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
            getActivity().startActivity(sendIntent);

        }
    }

    /**
     * Produces a break, the title, a check mark when visited, the location on its own line, and
     * the HTML-escaped note if present, as in "<br/>Title ✓<br/>Location<br/>note<br/>".
     */
    private String formatExhibitor(IListContent content, boolean visited, String note) {
        StringBuilder sb = new StringBuilder();
        if (content instanceof Exhibitor) {
            Exhibitor exhibitor = (Exhibitor) content;
            sb.append(String.format("<br/>%s", exhibitor.getDisplayTitle()));
            sb.append(visited ? " \u2713<br/>" : "<br/>");
            sb.append(String.format("%s<br/>", exhibitor.getDisplayLocation()));
            if (!TextUtils.isEmpty(note)) {
                // The note is user text, so it is escaped so that characters such as < or & do not
                // break the markup.
                sb.append(String.format("%s<br/>", TextUtils.htmlEncode(note)));
            }
        }
        return sb.toString();
    }

    /**
     * Produces the weekday abbreviation with a comma, then the locale's short date of the start
     * date on one line, then the title with a check mark when visited, then the escaped note if
     * present.
     */
    private String formatEvent(IListContent content, boolean visited, String note) {
        StringBuilder sb = new StringBuilder();
        if (content instanceof Event) {
            Event event = (Event) content;
            // Created without a locale, so the weekday is written in the default locale, the same
            // as the short date.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, ");
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            sb.append(String.format("%s<br/>", simpleDateFormat.format(event.getParsedStartDate()) + df.format(event.getParsedStartDate())));
            sb.append(String.format("%s", event.getDisplayTitle()));
            sb.append(visited ? " \u2713<br/>" : "<br/>");
            if (!TextUtils.isEmpty(note)) {
                sb.append(String.format("%s<br/>", TextUtils.htmlEncode(note)));
            }
        }
        return sb.toString();
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag for this screen comes from the integer resource ad_watchlist.
        return getResources().getInteger(R.integer.ad_watchlist);
    }
}
