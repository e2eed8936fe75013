/*
 * Hosts a two-tab pager, with all messages and pinned messages, whose tab strip is colored from
 * the fair's primary colors. onCreateView builds the pager and starts page tracking. It also asks
 * for coarse location when the host is MainActivity. onResume rebuilds the adapter with new child
 * fragments when hosted by MainActivity, and the tab index saved in onPause is restored at the
 * same time.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FragmentViewPagerAdapter;

/**
 * Fragment to manage tabs for Near section.
 */
public class NearTabsFragment extends AbstractBaseFragment {

    private FragmentViewPagerAdapter mAdapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * The tab index saved in onPause and reapplied by createTabs; it starts at the first tab.
     */
    private int position = 0;

    public static NearTabsFragment newInstance() {
        NearTabsFragment fragment = new NearTabsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NearTabsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int primaryColor;
        int primaryForeColor;
        View view = inflater.inflate(R.layout.fragment_near_tabs, container, false);

        // style tab layout
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        primaryColor = getPrimaryColor();
        mTabLayout.setBackgroundColor(primaryColor);
        primaryForeColor = getPrimaryForeColor();
        // unselected tabs use the foreground color with reduced alpha
        int unselectedColor = (primaryForeColor & 0x00FFFFFF) | 0xA0000000;
        mTabLayout.setTabTextColors(unselectedColor, primaryForeColor);
        mTabLayout.setSelectedTabIndicatorColor(primaryForeColor);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // init adapter for view pager
        mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
        mAdapter.addFragment(NearAllFragment.newInstance(), getString(R.string.near_all_messages));
        mAdapter.addFragment(NearPinnedFragment.newInstance(), getString(R.string.near_pinned_messages));
        mViewPager.setAdapter(mAdapter);

        // attach tabs to tabs layout (connected to viewpager)
        mTabLayout.setupWithViewPager(mViewPager);

        // page changed event
        TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if ((mAdapter != null) &&  (mAdapter.getCount() > position)) {
                    trackPage(mAdapter.getItem(position));
                }
            }
        };
        // Added after setupWithViewPager so page selections both update the tabs and call
        // trackPage; the count check skips positions past the adapter's end.
        mViewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);

        // initial tracking
        if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
            // The page shown first is tracked here because selecting the initial page does not go
            // through onPageSelected.
            trackPage(mAdapter.getItem(0));
        }

        // ask for permission to access location
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            // Coarse location is requested only when hosted by MainActivity.
            mainActivity.askForPermission(Manifest.permission.ACCESS_COARSE_LOCATION, MainActivity.PERMISSION_REQUEST_COARSE_LOCATION, getString(R.string.permission_denied_title), getString(R.string.permission_location_info));
        }

        return view;
    }

    /**
     * Builds new NearAllFragment and NearPinnedFragment instances each time, replacing the adapter
     * made in onCreateView, then selects the saved tab index.
     */
    private void createTabs() {
        // init adapter for view pager
        mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
        mAdapter.addFragment(NearAllFragment.newInstance(), getString(R.string.near_all_messages));
        mAdapter.addFragment(NearPinnedFragment.newInstance(), getString(R.string.near_pinned_messages));

        // update adapter for view pager
        if (mViewPager != null) {
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(mViewPager.getCurrentItem());
            mViewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            createTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewPager != null) {
            // Remembered so the next createTabs call reopens the same tab.
            position = mViewPager.getCurrentItem();
        }
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        String title = null;

        FairConfiguration fairConfiguration = mainActivity.getFairConfiguration();
        if (fairConfiguration != null) {
            // Returns null when the activity has no fair configuration.
            title = fairConfiguration.getTitle("near");
        }
        return title;
    }
}
