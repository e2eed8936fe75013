/*
 * Three switches for nearby features (vibration, notification and the "nearby_disable_foreground"
 * option), each backed by a boolean in the app's settings manager. The switches work only on a
 * fair day: on other days they show unchecked at 0.2 alpha, and any toggle is turned back off
 * without being stored. Each change is written under its key. The foreground switch also sets
 * background scanning, and when it is turned off it stores "nearby_foreground" as true and may
 * offer a restart dialog whose callback turns the switch back on.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;

public class SettingsNearFragment extends AbstractBaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Refreshed on every createSettingsManager call, while mSettingsManager is fetched once and
     * then kept.
     */
    private MesseFrankfurtApp mApp;
    private SettingsManager mSettingsManager;
    private SwitchCompat mSwitchNotification;
    private SwitchCompat mSwitchVibrate;
    private SwitchCompat mSwitchForeground;
    private ColorStateList tintList;

    public static SettingsNearFragment newInstance() {
        return new SettingsNearFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_near, container, false);

        // create the settings manager to store nearby specific settings
        createSettingsManager();

        getFairApp().isFairToday();

        mSwitchVibrate = view.findViewById(R.id.switchVibration);
        // Checked only on a fair day and when the stored value is true; the stored value itself is
        // left unchanged on other days.
        mSwitchVibrate.setChecked(getFairApp().isFairToday() && mSettingsManager.getNearbyBooleanValue("nearby_vibration"));
        mSwitchVibrate.setOnCheckedChangeListener(this);
        // On non-fair days the switch is also drawn at 0.2 alpha to look disabled, though it can
        // still be tapped.
        mSwitchVibrate.setActivated(getFairApp().isFairToday());
        mSwitchVibrate.setAlpha(getFairApp().isFairToday() ? 1.0f : 0.2f);


        mSwitchNotification = view.findViewById(R.id.switchNotification);
        mSwitchNotification.setChecked(mApp.isFairToday() && mSettingsManager.getNearbyBooleanValue("nearby_notification"));
        mSwitchNotification.setOnCheckedChangeListener(this);
        mSwitchNotification.setActivated(getFairApp().isFairToday());
        mSwitchNotification.setAlpha(getFairApp().isFairToday() ? 1.0f : 0.2f);

        mSwitchForeground = view.findViewById(R.id.switchForeground);
        mSwitchForeground.setChecked(getFairApp().isFairToday() && mSettingsManager.getNearbyBooleanValue("nearby_disable_foreground"));
        mSwitchForeground.setOnCheckedChangeListener(this);
        mSwitchForeground.setActivated(getFairApp().isFairToday());
        mSwitchForeground.setAlpha(getFairApp().isFairToday() ? 1.0f : 0.2f);

        // Gray is the unchecked tint and the fair's highlight color is the checked tint for all
        // three switches.
        int grayColor = getResources().getColor(R.color.gray_subtitle);
        int highlightColor = getHighlightColor();
        TintUtils.tintSwitch(mSwitchVibrate, grayColor, highlightColor);
        TintUtils.tintSwitch(mSwitchNotification, grayColor, highlightColor);
        TintUtils.tintSwitch(mSwitchForeground, grayColor, highlightColor);

        return view;
    }


    private void createSettingsManager() {

        // create settings manager
        mApp = getFairApp();

        // Once obtained, the manager is reused across later calls.
        if (mSettingsManager == null) {
            if (mApp != null) {
                mSettingsManager = mApp.getSettingsManager();
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Runs again so that the app reference is current before any value is stored.
        createSettingsManager();

        if (mApp == null || mSettingsManager == null) {
            return;
        }

        // Setting the switch to false fires this listener again with false, which hits this same
        // check and returns, so nothing is stored on non-fair days.
        if (!mApp.isFairToday()) {
            compoundButton.setChecked(false);
            return;
        }

        if (compoundButton == mSwitchNotification) {
            mSettingsManager.storeBooleanValue("nearby_notification", isChecked);
        } else if (compoundButton == mSwitchVibrate) {
            mSettingsManager.storeBooleanValue("nearby_vibration", isChecked);
        } else if (compoundButton == mSwitchForeground) {

            mSettingsManager.storeBooleanValue("nearby_disable_foreground", isChecked);
            // Background scanning follows the switch directly, in addition to the stored flag.
            mApp.setBackgroundScanning(isChecked);

            // If the restart dialog callback turns the switch back on, this listener runs again
            // with true, storing true and re-enabling background scanning, and this branch is
            // skipped.
            if (!isChecked) {
                // force foreground to be always true
                mSettingsManager.storeBooleanValue("nearby_foreground", true);

                // ask for restart if foreground is active
                if (mApp.isForegroundActive()) {
                    // show "restart now" dialog
                    mApp.showRestartDialog(getActivity(), () -> {
                        // reset switch position
                        mSwitchForeground.setChecked(true);
                    });
                }
            }
        }
    }


    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.settings_near);
    }


    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }
}
