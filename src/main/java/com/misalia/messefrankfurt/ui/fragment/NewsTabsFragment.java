/*
 * Hosts news pages as tabs over a ViewPager, with an ad container, and tints tabs from the primary
 * foreground color. On each resume inside MainActivity, createTabs refreshes the page adapter
 * through updatePageAdapter, binds it to the pager and tab strip, swaps in a new page-change
 * listener and restores the page index saved in onPause. updatePageAdapter fills a social page
 * from the data model's news, narrowed by the shared NewsFilter and sorted, and adds an exhibitor
 * page when exhibitor news exists; the tab strip is visible only in that case. Page changes and
 * the first page on each build are reported through trackPage.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.NewsViewPagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class NewsTabsFragment extends AbstractAdFragment implements TabLayout.OnTabSelectedListener {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private NewsViewPagerAdapter mPageAdapter;
    /**
     * Page with the filtered fair news; while null, updatePageAdapter rebuilds the pages.
     */
    private NewsViewPagerAdapter.NewsPage mSocialNewsPage;
    private NewsViewPagerAdapter.NewsPage mExhibitorNewsPage;
    private ColorFilter mTabColorFilter;
    private ColorFilter mTabColorSelectedFilter;
    /**
     * Pager index saved in onPause and restored by createTabs; 0 until the first pause.
     */
    private int position = 0;
    /**
     * Kept so the previous listener can be removed before a new one is added; otherwise each
     * resume would add another and every page change would be tracked once per resume.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public static NewsTabsFragment newInstance() {
        NewsTabsFragment fragment = new NewsTabsFragment();
        // Gives the fragment an empty arguments bundle.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_tabs, container, false);

        mTabLayout = view.findViewById(R.id.tabs);
        mTabLayout.setBackgroundColor(getPrimaryColor());

        mViewPager = view.findViewById(R.id.viewpager);

        final int primaryForeColor = getPrimaryForeColor();

        // Unselected tabs use the foreground color with alpha 0xA0
        int tabAlpha = 0xA0;
        // Clears the alpha byte and sets 0xA0; e.g. 0xFFFFFFFF becomes 0x00FFFFFF and then
        // 0xA0FFFFFF, about 63 % opacity (160/255).
        int tabColor = primaryForeColor & 0x00FFFFFF;
        int usedTabColor = tabColor | (tabAlpha << 24);
        // SRC_IN keeps each icon's shape and replaces its colors with the given one.
        mTabColorFilter = new PorterDuffColorFilter(usedTabColor, PorterDuff.Mode.SRC_IN);


        mTabColorSelectedFilter = new PorterDuffColorFilter(primaryForeColor, PorterDuff.Mode.SRC_IN);

        mTabLayout.setSelectedTabIndicatorColor(primaryForeColor);
        // Unselected tab text uses the translucent color, the selected tab the full foreground
        // color.
        mTabLayout.setTabTextColors(usedTabColor, primaryForeColor);

        initAdView(view.findViewById(R.id.adContainer));

        return view;
    }

    private void createTabs() {

        updatePageAdapter();

        if ((mViewPager != null) && (mTabLayout != null)) {
            // Add the Adapter to the ViewPager
            mViewPager.setAdapter(mPageAdapter);
            // Creates one tab per adapter page and keeps tab and pager selection linked.
            mTabLayout.setupWithViewPager(mViewPager);
            if (mPageChangeListener != null) {
                mViewPager.removeOnPageChangeListener(mPageChangeListener);
            }
            // The base listener moves the tab indicator with swipes; the override adds tracking,
            // and the count check keeps getItem to existing indices.
            mPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if ((mPageAdapter != null) && (mPageAdapter.getCount() > position)) {
                        AbstractBaseFragment fragment = mPageAdapter.getItem(position);
                        trackPage(fragment);
                    }
                }
            };
            mViewPager.addOnPageChangeListener(mPageChangeListener);

            mViewPager.setCurrentItem(mViewPager.getCurrentItem());
            // Restores the page that was visible at the last pause.
            mViewPager.setCurrentItem(position);
        }

        // Tracks page 0 each time the tabs are built, whichever page was restored.
        if ((mTabLayout != null) && (mPageAdapter != null)) {
            mTabLayout.setOnTabSelectedListener(this);

            if (mPageAdapter != null && mPageAdapter.getCount() > 0) {
                AbstractBaseFragment fragment = mPageAdapter.getItem(0);
                trackPage(fragment);
            }
        }
    }

    private void updatePageAdapter() {

        // The adapter is created once and reused on later resumes.
        if (mPageAdapter == null) {
            mPageAdapter = new NewsViewPagerAdapter(getChildFragmentManager());
        }

        // getFilter never returns null here, since it falls back to a new NewsFilter; pages are
        // rebuilt only on the first call or when the filter reports a change.
        if (mSocialNewsPage == null || getFilter().isModified()) {
            FairConfiguration fairConfiguration = getFairConfiguration();
            String title = "";
            if (fairConfiguration != null) {
                title = fairConfiguration.getTitle();
            }

            mSocialNewsPage = mPageAdapter.addNewsPage(title, "news", true);
            MesseFrankfurtApp messeFrankfurtApp = getFairApp();
            if (messeFrankfurtApp != null) {
                LinkedHashMap<String, News> news = messeFrankfurtApp.getDataModelManager().getNews();
                if (news != null && news.size() > 0) {

                    if (fairConfiguration != null) {
                        ArrayList<String> contentTypes = fairConfiguration.getTypeOrder();
                        if (contentTypes != null) {
                            // Each network flag stays on only if the fair's type order lists it
                            // and it was already on; e.g. a type order without "xing" turns xing
                            // off even if the user had enabled it.
                            getFilter().setFacebook(contentTypes.contains("facebook") && getFilter().isFacebook());
                            getFilter().setTwitter(contentTypes.contains("twitter") && getFilter().isTwitter());
                            getFilter().setInstagram(contentTypes.contains("instagram") && getFilter().isInstagram());
                            getFilter().setPinterest(contentTypes.contains("pinterest") && getFilter().isPinterest());
                            getFilter().setYouTube(contentTypes.contains("youtube") && getFilter().isYouTube());
                            getFilter().setXing(contentTypes.contains("xing") && getFilter().isXing());
                        }
                    }

                    Collection<News> newsEntries = news.values();
                    List<INews> list = getFilter().getFilteredList(newsEntries);
                    // The social and exhibitor lists are sorted with different flag values.
                    NewsFilter.sortNews(list, true);
                    mSocialNewsPage.setNewsList(list);
                }
                // Exhibitor news is read even when there is no fair news; the social page then
                // keeps whatever list it held.
                List<INews> list = messeFrankfurtApp.getDataModelManager().getExhibitorNews();
                if (list != null && list.size() > 0) {
                    NewsFilter.sortNews(list, false);
                    String exhibitorNewsTitle = getString(R.string.news_exhibitor);
                    mExhibitorNewsPage = mPageAdapter.addNewsPage(exhibitorNewsTitle, "exhibitors", false);
                    mExhibitorNewsPage.setNewsList(list);
                    // Tabs are shown only when a second, exhibitor page exists.
                    mTabLayout.setVisibility(View.VISIBLE);
                } else {
                    mTabLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Without a data model manager each call returns a new default filter that is not stored
     * anywhere.
     */
    private NewsFilter getFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            return dataModelManager.getNewsFilter();
        }

        return new NewsFilter();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            // Tabs are built only when hosted by MainActivity.
            createTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewPager != null) {
            position = mViewPager.getCurrentItem();
        }
    }

    /**
     * Null when the activity has no fair configuration.
     */
    @Override
    public String getTitle(MainActivity activity) {
        String title = null;
        FairConfiguration fairConfiguration = activity.getFairConfiguration();
        if (fairConfiguration != null) {
            title = fairConfiguration.getTitle("news");
        }
        return title;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only tabs with an icon are recolored and switch the pager here; the pager link from
        // setupWithViewPager still covers tabs without one.
        if (tab != null && tab.getIcon() != null) {
            tab.getIcon().setColorFilter(mTabColorSelectedFilter);
            mViewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab != null && tab.getIcon() != null) {
            tab.getIcon().setColorFilter(mTabColorFilter);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Nothing to do
    }

    @Override
    protected int getMasterTagId() {
        // Ad tag id comes from an integer resource.
        return getResources().getInteger(R.integer.ad_news);
    }
}
