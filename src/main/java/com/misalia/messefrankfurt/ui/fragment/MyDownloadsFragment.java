/*
 * A list of the user's downloads, taken from DataModelManager and shown in a RecyclerView with
 * dividers, plus an ad container and a placeholder that stays visible while the list is empty.
 * Tapping a MyDownloadListModel entry combines its downloads and videos into one list and opens
 * MyDownloadsOverviewFragment with them. The title comes from the fair configuration and the ad
 * tag id from an integer resource.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.MyDownloadListModel;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with a list of the user's downloads.
 */
public class MyDownloadsFragment extends AbstractAdFragment implements IListContent.OnClickListener {

    /**
     * The same list instance is handed to the adapter, so it is the adapter's backing data.
     */
    private List<IListContent> mItems;
    private RecyclerView mRecyclerView;
    private ListContentRecyclerViewAdapter mAdapter;
    private TextView mPlaceholderText;
    private TextView mPlaceholderSubText;
    private LinearLayout mPlaceholderLayout;

    public static MyDownloadsFragment newInstance() {
        return new MyDownloadsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_downloads, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.exhibitor_list);
        //Add a ItemDecoration to the RecyclerView which will add divider between list items.
        DividerDecoration decor = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        mRecyclerView.setHasFixedSize(true); //RecyclerView size does not depend on the adapter content.

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(decor);

        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderText = view.findViewById(R.id.placeholderTitle);
        mPlaceholderText.setTextColor(getHighlightColor());
        mPlaceholderSubText = view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubText.setTextColor(getHighlightColor());

        loadItems();

        FrameLayout adLayout = view.findViewById(R.id.adContainer);
        initAdView(adLayout);

        return view;
    }

    /**
     * When the app or its DataModelManager is unavailable, no adapter is set and the placeholder
     * stays visible.
     */
    private void loadItems() {
        final MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            DataModelManager dataModelManager = app.getDataModelManager();
            if (dataModelManager != null) {
                mItems = dataModelManager.getMyDownloadList();
                mAdapter = new ListContentRecyclerViewAdapter(app, mItems, this, R.layout.list_item_my_download);
                mRecyclerView.setAdapter(mAdapter);

                // The placeholder is only ever hidden here, so it remains visible for an empty
                // list.
                if (mItems.size() > 0) {
                    mPlaceholderLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onListContentClick(IListContent item) {
        if (item instanceof MyDownloadListModel) {
            MyDownloadsOverviewFragment f = MyDownloadsOverviewFragment.newInstance();
            MyDownloadListModel model = ((MyDownloadListModel) item);
            // Videos are appended after the downloads, so the overview shows all downloads first
            // and then the videos.
            ArrayList<IListContent> list = model.getDownloads();
            list.addAll(model.getVideos());
            // The tapped entry's display title becomes the overview's title.
            f.setItems(item.getDisplayTitle(), list);

            showFragment(f);
        }
    }

    @Override
    public void onListContentClick(String type, String value, IListContent item) {
        //Not used
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Stays null when the activity has no fair configuration.
        String title = null;
        FairConfiguration fairConfig = activity.getFairConfiguration();
        if (fairConfig != null) {
            title = fairConfig.getTitle("downloads");
        }
        return title;
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag id comes from an integer resource specific to the downloads screen.
        return getResources().getInteger(R.integer.ad_downloads);
    }

    @Override
    public int getFragmentType() {
        return TYPE_DASH;
    }
}
