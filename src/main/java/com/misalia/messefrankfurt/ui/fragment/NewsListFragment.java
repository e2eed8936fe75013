/*
 * Shows one page of news cards in a pull-to-refresh list and sends taps on cards to a link, a
 * download or the filter screen. The owner hands over a NewsPage through setNews; each onResume
 * then builds a fresh NewsCardAdapter from that page's list and registers this fragment as the
 * pull-down listener, which onPause removes again. A pull calls startSync, which shows a progress
 * text on the list and calls checkForUpdates, and onCheckForUpdatesFinished later ends the list's
 * sync state with a message derived from the error. The filter row is a SpecialListContent of type
 * "NewsFilter" placed at top position 0 of the adapter.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.NewsCardAdapter;
import com.misalia.messefrankfurt.ui.adapter.NewsViewPagerAdapter;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

public class NewsListFragment extends AbstractBaseFragment implements IListContent.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener {

    private PullToRefreshRecyclerview mRecyclerView;
    private NewsCardAdapter mAdapter;
    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    /**
     * Highlight color read once in onCreateView and used to tint the placeholder image and title.
     */
    private int color;
    /**
     * Page whose news this fragment shows; createList does nothing while it is null, so the list
     * stays without an adapter until it is set and the fragment resumes.
     */
    private NewsViewPagerAdapter.NewsPage mNewsPage;

    public static NewsListFragment newInstance() {
        return new NewsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        color = getHighlightColor();
        mRecyclerView = view.findViewById(R.id.newsList);
        mRecyclerView.setHasFixedSize(false);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setSaveEnabled(true);
        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);
        return view;
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        // Skipped when the view was never created or the fragment is no longer attached, since
        // there is then no list to stop.
        if ((mRecyclerView != null) && isAdded()) {
            String errorText = getMessageForPullToRefresh(error);
            mRecyclerView.syncHasFinished(errorText);
        }
    }

    public void setNews(NewsViewPagerAdapter.NewsPage page) {
        mNewsPage = page;
    }

    /**
     * Rebuilds the adapter's top content: any position above 0 puts the filter row at top index 0,
     * while 0 leaves the top empty; e.g. 1 gives the filter row followed by the refresh view at 1.
     */
    public void setPullToRefreshPosition(int position) {

        if (mRecyclerView != null) {
            if (mAdapter != null) {
                mAdapter.removeAllTopContent();
                if (position > 0) {
                    mAdapter.setTopContent(0, new SpecialListContent("NewsFilter"));
                }
                // Top content changed outside the adapter's item updates, so the whole list is
                // redrawn.
                mAdapter.notifyDataSetChanged();
            }
            // Applied even when no adapter exists yet, so the list already has the position when
            // one is set.
            mRecyclerView.setPullToRefreshViewPosition(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so the list shows the page's current news, e.g. after returning
        // from the filter screen.
        createList();
        if (mRecyclerView != null) {
            // Paired with the removal in onPause, so pulls are only handled while the fragment is
            // resumed.
            mRecyclerView.setPullDownToSyncListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecyclerView != null) {
            mRecyclerView.removePullDownToSyncListener();
        }
    }

    /**
     * Returns the shared filter held by the data model manager, or null when there is no manager.
     */
    public NewsFilter getFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            return dataModelManager.getNewsFilter();
        }

        return null;
    }

    private void createList() {

        final MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        if ((mRecyclerView != null) && (mNewsPage != null) && (messeFrankfurtApp != null)) {

            // A new adapter on each call discards the previous one together with any top content
            // it had.
            mAdapter = new NewsCardAdapter(messeFrankfurtApp, mNewsPage.getNewsList(), this, R.layout.card_news_layout, getHighlightColor());
            // Hidden whenever the list is built, even when the page's news list is empty.
            mPlaceholderLayout.setVisibility(View.INVISIBLE);

            // Both branches put the refresh view at position 1; only the filter row is added or
            // left out.
            if (mNewsPage.hasFilterButton()) {
                mAdapter.setTopContent(0, new SpecialListContent("NewsFilter"));
                mRecyclerView.setPullToRefreshViewPosition(1);
            } else {
                mRecyclerView.setPullToRefreshViewPosition(1);
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * News opens its link under a title from createNewsTitle and is tracked; downloads open only
     * when hosted by MainActivity; the filter row opens NewsFilterFragment.
     */
    @Override
    public void onListContentClick(IListContent listItem) {
        if (listItem instanceof News) {
            News news = (News) listItem;

            String name = createNewsTitle(news);
            openLink(news.getLink(), name);

            // Track
            String action = ("exhibitors".equals(getTrackingType()) ? "clickout_pressrelease" : "clickout_news");
            trackAction(action, "18", news.getLink());
        }
        if (listItem instanceof ExhibitorDownload) {
            ExhibitorDownload exhibitorDownload = (ExhibitorDownload) listItem;
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof MainActivity) {
                ((MainActivity) fragmentActivity).openDownload(exhibitorDownload.getDownload());
            }
        } else if (listItem instanceof SpecialListContent && listItem.getContentType().equals("NewsFilter")) {
            showFragment(NewsFilterFragment.class, null);
        }
    }

    @Override
    public void onListContentClick(String controllerType, String name, final IListContent listItem) {
        // The controller type is passed on as the "id" argument; calls with an empty type or with
        // any other content are ignored.
        if (!TextUtils.isEmpty(controllerType) && (listItem instanceof ExhibitorDownload)) {
            Bundle bundle = new Bundle();
            bundle.putString("id", controllerType);
            showFragment(ExhibitorDetailsFragment.class, bundle);
        }
    }

    /**
     * Empty string when no page is set, which makes clicks count as plain news in tracking.
     */
    public String getTrackingType() {
        if (mNewsPage != null) {
            return mNewsPage.getTrackingKey();
        }
        return "";
    }

    /**
     * Returns null when there is no news or no fair configuration. Blog items get "Blog"; facebook
     * and twitter items get the exhibition name, the R.string.on text and the network name joined
     * by spaces, or only the network name without a data model manager; all other types use the
     * configured news title.
     */
    private String createNewsTitle(INews news) {
        if (news == null) {
            return null;
        }

        DataModelManager dataModelManager = getDataModelManager();
        String name;
        FairConfiguration fairConfiguration = getFairConfiguration();

        if (null != fairConfiguration) {
            if (news.getType().equals("blog")) {
                name = "Blog";
            } else if (news.getType().equals("facebook")) {
                name = (dataModelManager != null ? dataModelManager.getExhibition().getName() + " " + getString(R.string.on) + " " : "")
                        + "facebook";
            } else if (news.getType().equals("twitter")) {
                name = (dataModelManager != null ? (dataModelManager.getExhibition().getName() + " " + getString(R.string.on) + " ") : "")
                        + "twitter";
            } else {
                name = fairConfiguration.getTitle("news");
            }
            return name;
        }

        return null;
    }

    @Override
    public void startSync() {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(getString(R.string.searching_new_content));
        }
        // The update check runs even when there is no list to show progress on.
        checkForUpdates();
    }
}
