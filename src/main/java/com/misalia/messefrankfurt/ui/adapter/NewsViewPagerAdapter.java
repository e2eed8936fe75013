package com.misalia.messefrankfurt.ui.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.ui.fragment.NewsListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The news tabs: each {@link NewsPage} is shown by its own NewsListFragment.
 */
public class NewsViewPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<NewsPage> mPages = new ArrayList<>();

    public NewsViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Adds a page, or, when a page with this tracking key exists, renames and returns that one,
     * so rebuilding the pages after a filter change does not add a tab twice.
     *
     * @param title           the tab title
     * @param trackingKey     the key the page is tracked under
     * @param hasFilterButton true to put the filter row on top of the page's list
     */
    public NewsPage addNewsPage(String title, String trackingKey, boolean hasFilterButton) {
        for (NewsPage page : mPages) {
            if (page.mTrackingKey.equals(trackingKey)) {
                page.mTitle = title;
                notifyDataSetChanged();
                return page;
            }
        }
        NewsPage page = new NewsPage(title, trackingKey, hasFilterButton);
        mPages.add(page);
        notifyDataSetChanged();
        return page;
    }

    @Override
    public NewsListFragment getItem(int position) {
        return mPages.get(position).mFragment;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPages.get(position).mTitle;
    }

    /**
     * One tab of news. Its fragment reads the list each time it resumes, so a list set later
     * shows then.
     */
    public static class NewsPage {

        private String mTitle;
        private final String mTrackingKey;
        private final boolean mHasFilterButton;
        private final NewsListFragment mFragment;
        private List<INews> mNewsList = new ArrayList<>();

        NewsPage(String title, String trackingKey, boolean hasFilterButton) {
            mTitle = title;
            mTrackingKey = trackingKey;
            mHasFilterButton = hasFilterButton;
            mFragment = NewsListFragment.newInstance();
            mFragment.setNews(this);
        }

        public List<INews> getNewsList() {
            return mNewsList;
        }

        public void setNewsList(List<INews> newsList) {
            mNewsList = newsList;
        }

        public String getTrackingKey() {
            return mTrackingKey;
        }

        public boolean hasFilterButton() {
            return mHasFilterButton;
        }
    }
}
