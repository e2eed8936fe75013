/*
 * Developer screen that lists one test banner per app section in a vertical RecyclerView.
 * onCreateView inflates the layout, sets up the list with a divider and then calls createBanner,
 * which builds the adapter from section names and attaches it.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.AdvertisementBannerAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Developer fragment meant for testing the advertisement
 *
 */
public class AdvertisementTestFragment extends AbstractBaseFragment {

    private RecyclerView mBannerList;
    private AdvertisementBannerAdapter mBannerAdapter;

    public static AdvertisementTestFragment newInstance() { return new AdvertisementTestFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advertisement_test, container, false);
        mBannerList = v.findViewById(R.id.bannerList);
        mBannerList.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mBannerList.setLayoutManager(layoutManager);

        // The divider needs a context to resolve its height and colour resources, so it is skipped
        // when none is attached.
        if(getContext() != null) {
            DividerDecoration decoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();
            mBannerList.addItemDecoration(decoration);
        }

        createBanner();

        return v;
    }

    /**
     * The adapter is built once per fragment instance. When the view is recreated, the same
     * adapter is attached to the new RecyclerView, so the section list is not rebuilt.
     */
    private void createBanner() {
        if(mBannerAdapter == null){
            List<String> sections = new ArrayList<>();

            // Uses the resource entry name, not the integer value: R.integer.ad_news yields the
            // string "ad_news".
            sections.add(getResources().getResourceEntryName(R.integer.ad_dashboard));
            sections.add(getResources().getResourceEntryName(R.integer.ad_downloads));
            sections.add(getResources().getResourceEntryName(R.integer.ad_events));
            sections.add(getResources().getResourceEntryName(R.integer.ad_ground_plan));
            sections.add(getResources().getResourceEntryName(R.integer.ad_news));
            sections.add(getResources().getResourceEntryName(R.integer.ad_exhibitor_list));
            sections.add(getResources().getResourceEntryName(R.integer.ad_session_contacts));
            sections.add(getResources().getResourceEntryName(R.integer.ad_sessions));
            sections.add(getResources().getResourceEntryName(R.integer.ad_watchlist));

            // The adapter gets the app object together with the nine section names in this fixed
            // order.
            mBannerAdapter = new AdvertisementBannerAdapter(getFairApp(), sections);
        }
        mBannerList.setAdapter(mBannerAdapter);
    }

    @Override
    public int getFragmentType() {
        // Marks this as a main-level screen for the base fragment's navigation handling.
        return TYPE_MAIN;
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        // A fixed English title, not taken from string resources, so it is not localised.
        return "Advertisement Test";
    }
}
