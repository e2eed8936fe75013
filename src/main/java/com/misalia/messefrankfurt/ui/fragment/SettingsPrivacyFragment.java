/*
 * Data protection screen with a tracking switch and the fair's privacy policy link. The switch
 * shows the inverse of the stored "tracking_disabled" flag and is refreshed in onResume. Each
 * change stores the inverse of the switch back and tells the tracking manager to reread the
 * settings. When no fair configuration exists, both the link and its header are hidden.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;

public class SettingsPrivacyFragment extends AbstractBaseFragment implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout mPrivacyHeader;
    private TextView mPrivacy;

    private SwitchCompat mSwitchTracking;


    public static SettingsPrivacyFragment newInstance() {
        return new SettingsPrivacyFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_data, container, false);

        mPrivacyHeader = view.findViewById(R.id.privacyHeader);

        // show data privacy link
        mPrivacy = view.findViewById(R.id.privacyPolicy);

        mSwitchTracking = view.findViewById(R.id.switchTracking);
        // The listener is registered before onResume sets the checked state, so that setChecked
        // call fires onCheckedChanged whenever the state differs, which stores the same value
        // again and notifies the tracking manager.
        mSwitchTracking.setOnCheckedChangeListener(this);


        int grayColor = getResources().getColor(R.color.gray_subtitle);
        int highlightColor = getHighlightColor();
        TintUtils.tintSwitch(mSwitchTracking, grayColor, highlightColor);

        FairConfiguration fairConfiguration = getFairConfiguration();
        if (fairConfiguration != null) {
            // The URL is captured as a final local so the click listener opens the same address
            // that is displayed.
            final String url = fairConfiguration.getPrivacy_url();
            mPrivacy.setText(url);
            mPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open privacy policy link
                    openLink(url, null);
                }
            });

            mPrivacy.setTextColor(highlightColor);

        } else {
            mPrivacy.setVisibility(View.GONE);
            mPrivacyHeader.setVisibility(View.GONE);
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        SettingsManager settings = MesseFrankfurtApp.getSettingsManager(getActivity());
        // The switch is null until onCreateView has run, and the stored flag is inverted because
        // the switch shows tracking as enabled.
        if (settings != null && mSwitchTracking != null) {
            // check if tracking is disabled in settings:
            mSwitchTracking.setChecked(!settings.getBooleanValue("tracking_disabled"));
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        SettingsManager settings = MesseFrankfurtApp.getSettingsManager(getActivity());
        if (settings == null) {
            return;
        }

        if (compoundButton == mSwitchTracking) {
            // Reads the switch itself rather than b; both hold the new state. For example,
            // switching off stores "tracking_disabled" as true.
            settings.storeBooleanValue("tracking_disabled", !mSwitchTracking.isChecked());

            // notify tracking manager of settings changed
            TrackingManager trackingManager = MesseFrankfurtApp.getTrackingManager(getActivity());
            // Without a tracking manager the flag is still stored, but no one is notified.
            if (trackingManager != null) {
                trackingManager.onSettingsChanged(settings);
            }
        }
    }


    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.settings_data_protection);
    }


    @Override
    public int getFragmentType() {
        // Marks this as a sub page opened from the settings menu.
        return TYPE_SUB;
    }
}
