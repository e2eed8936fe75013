/*
 * Shows one test row per ad section. onBindViewHolder looks up the section name as an integer
 * resource in the app's package and reads that integer as the master tag id. It then labels the
 * row with the name and id and loads the banner into that row's AdView. The section list is held
 * as given, and its size is the row count.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.widget.AdView;

import java.util.List;

/**
 * One banner a row for testing the ad positions. Each section is the entry name of an ad integer
 * resource, such as "ad_dashboard"; its value is the master tag id the banner is loaded with.
 */
public class AdvertisementBannerAdapter extends RecyclerView.Adapter<AdvertisementBannerAdapter.ViewHolder> {

    private final MesseFrankfurtApp mApp;
    private final List<String> mSections;

    public AdvertisementBannerAdapter(MesseFrankfurtApp app, List<String> sections) {
        mApp = app;
        mSections = sections;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_advertisement, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String section = mSections.get(position);
        // getIdentifier returns 0 when no integer resource has this name, and getInteger(0) then
        // throws Resources.NotFoundException, so each section must name an existing resource.
        int resId = mApp.getResources().getIdentifier(section, "integer", mApp.getPackageName());
        int masterTagId = mApp.getResources().getInteger(resId);

        // The title reads as the section name followed by its id in parentheses.
        holder.title.setText(section + " (" + masterTagId + ")");
        // The language key-value is added before loadAd is called.
        holder.adView.addKeyValue("language", mApp.getString(R.string.lang));
        holder.adView.setMasterTagId(masterTagId);
        holder.adView.loadAd();
    }

    @Override
    public int getItemCount() {
        return mSections.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final AdView adView;

        /**
         * The title and ad views are looked up once here and reused each time the holder is
         * rebound.
         */
        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            adView = view.findViewById(R.id.adView);
        }
    }
}
