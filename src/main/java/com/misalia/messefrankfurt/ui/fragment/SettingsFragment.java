/*
 * Main settings menu whose entries all use this fragment as their click listener. onClick matches
 * the tapped view against the stored fields and then does one of several things: it pushes the
 * about, nearby or privacy sub fragment, opens the open source licence list, opens the app's store
 * page, or shares a recommendation text. The nearby entry gets a listener only when the fair
 * configuration enables the "near" dashboard item; otherwise its whole row is hidden.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

/**
 * class to provide functionality for the settings fragment
 */
public class SettingsFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * The whole row is hidden, not just the text, when the nearby feature is off.
     */
    private LinearLayout mNearLayout;

    private TextView mAboutApp;
    private TextView mNear;
    private TextView mPrivacy;
    private TextView mLicenses;

    private TextView mRateApp;
    private TextView mRecommendApp;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mAboutApp = view.findViewById(R.id.about_app);
        mAboutApp.setOnClickListener(this);

        mNearLayout = view.findViewById(R.id.nearLayout);
        mNear = view.findViewById(R.id.near);

        // Becomes true when the configuration is missing or the "near" item is disabled; for
        // example, a null configuration hides the row.
        boolean nearHasToBeHidden = false;

        // check if proximity dashboard item is enabled
        FairConfiguration fairConfiguration = getFairConfiguration();
        if (fairConfiguration != null && fairConfiguration.isDashboardItemEnabled("near")) {
            mNear.setOnClickListener(this);
        } else {
            nearHasToBeHidden = true;
        }

        if (nearHasToBeHidden) {
            mNearLayout.setVisibility(View.GONE);
        }

        mPrivacy = view.findViewById(R.id.privacy);
        mPrivacy.setOnClickListener(this);

        mLicenses = view.findViewById(R.id.license);
        mLicenses.setOnClickListener(this);

        // support to customize highlight colors for the fair
        int highlightColor = getHighlightColor();

        mRateApp = view.findViewById(R.id.rate);
        mRateApp.setTextColor(highlightColor);
        mRateApp.setOnClickListener(this);

        mRecommendApp = view.findViewById(R.id.recommend);
        mRecommendApp.setTextColor(highlightColor);
        mRecommendApp.setOnClickListener(this);

        return view;
    }


    @Override
    public int getFragmentType() {
        // Marks this as a main page, unlike the sub fragments it opens, which return TYPE_SUB.
        return TYPE_MAIN;
    }


    @Override
    public void onResume() {
        // Only calls the superclass; nothing here is refreshed on resume.
        super.onResume();
    }


    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.menu_entry_settings);
    }


    @Override
    public void onClick(View view) {
        if (view == mAboutApp) {
            // start About fragment
            showFragment(SettingsAboutFragment.newInstance());

        } else if (view == mNear) {
            // start Near fragment
            showFragment(SettingsNearFragment.newInstance());

        } else if (view == mPrivacy) {
            // open data privacy page
            showFragment(SettingsPrivacyFragment.newInstance());

        } else if (view == mLicenses) {
            // start the open source licences activity
            startActivity(new Intent(getContext(), OssLicensesMenuActivity.class));
            // The title is given to the licence screen through a static setter instead of through
            // the intent.
            OssLicensesMenuActivity.setActivityTitle(getString(R.string.settings_licenses));

        } else if (view == mRateApp) {
            // A detached fragment has no activity to supply the package name, so the tap is
            // ignored.
            if (getActivity() == null) {
                return;
            }

            RateManager.showAppInPlayStore(getActivity(), getActivity().getPackageName());

        } else if (view == mRecommendApp) {
            if (getActivity() == null) {
                return;
            }

            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_SEND);
            // The shared text is the recommendation string, a space, then the store link built
            // from this app's package name.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_recommend_text) + " " + MesseFrankfurtApp.createPlayStoreLink(getActivity().getPackageName()));
            intent.setType("text/plain");
            // The intent is started only when isIntentAvailable reports a handler; otherwise the
            // tap has no effect.
            if (MesseFrankfurtApp.isIntentAvailable(getActivity(), intent)) {
                startActivity(intent);
            }
        }
    }
}
