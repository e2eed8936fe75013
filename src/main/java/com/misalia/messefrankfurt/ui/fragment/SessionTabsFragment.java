/*
 * Hosts two tabs, the session list and the session contacts, in a ViewPager linked to a TabLayout
 * coloured from the primary colours. Each page change reports the selected child fragment through
 * trackPage. The first page is reported separately after state restore, when it is the current
 * page. onPause records the pager index, and createTabs rebuilds the pages and reapplies that
 * index only when no adapter exists.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FragmentViewPagerAdapter;

public class SessionTabsFragment extends AbstractBaseFragment {
    /**
     * Pager index recorded in onPause and reapplied by createTabs.
     */
    private int position = 0;
    private TabLayout mTabLayout;
    private FragmentViewPagerAdapter mAdapter;
    private ViewPager mViewPager;


    public static SessionTabsFragment newInstance() {
        final SessionTabsFragment fragment = new SessionTabsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_tabs, container, false);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        mTabLayout.setBackgroundColor(getPrimaryColor());
        int tabForeColor = getPrimaryForeColor();
        // Unselected tab text uses alpha 160 out of 255, about 63% opacity. The selected tab uses
        // the full colour.
        mTabLayout.setTabTextColors(ColorUtils.setAlphaComponent(tabForeColor, 160), tabForeColor);
        mTabLayout.setSelectedTabIndicatorColor(tabForeColor);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // The child fragment manager makes both pages children of this fragment.
        mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
        mAdapter.addFragment(SessionListFragment.newInstance(), getString(R.string.sessions_sessions));
        mAdapter.addFragment(SessionContactListFragment.newInstance(), getString(R.string.sessions_contacts));

        mViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // The super call keeps the tab indicator in step with swipes, and pageSelected adds
        // tracking.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                pageSelected(position);
            }
        });
        return view;
    }

    private void pageSelected(int position){
        // Guards against an index beyond the adapter's page count.
        if(mAdapter!=null && mAdapter.getCount()>position) {
            trackPage(mAdapter.getItem(position));
        }
    }

    /**
     * Does nothing while an adapter exists. Once onCreateView has set one, it only builds pages
     * when the adapter is missing.
     */
    private void createTabs(){
        if(mAdapter==null) {
            mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
            mAdapter.addFragment(SessionListFragment.newInstance(), getString(R.string.sessions_sessions));
            mAdapter.addFragment(SessionContactListFragment.newInstance(), getString(R.string.sessions_contacts));
            if(mViewPager!=null) {
                mViewPager.setAdapter(mAdapter);
                mViewPager.setCurrentItem(mViewPager.getCurrentItem());
                mViewPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The page listener does not fire for the page shown at first, so page 0 is tracked here.
        if(mViewPager.getCurrentItem()==0){
            pageSelected(0);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Tabs are built only when hosted by MainActivity.
        if(getActivity() instanceof MainActivity){
            createTabs();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(mViewPager!=null)
            position = mViewPager.getCurrentItem();
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        // Uses the same "sessions" title key as the session list.
        final FairConfiguration serverConfig = mainActivity.getFairConfiguration();
        return serverConfig != null ? serverConfig.getTitle("sessions") : null;
    }
}
