package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.misalia.messefrankfurt.R;

/**
 * The app's settings in the SharedPreferences file "settings". Values that were never stored read
 * as false, 0 and null; the nearby switches read as on until they are turned off.
 */
public class SettingsManager {

    private static final String KEY_SERVER_URL = "server_url";

    /**
     * The one-off module tips and the new-features onboarding page, shown again after an update.
     */
    private static final String[] TUTORIAL_KEYS = {"tutorial_hallplan", "tutorial_exhibitor",
            "tutorial_near", "tutorial_downloads", "tutorial_scanner", "onboarding_new_features"};

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public SettingsManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean getBooleanValue(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public boolean getNearbyBooleanValue(String key) {
        return mPrefs.getBoolean(key, true);
    }

    public void storeBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getIntValue(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void storeIntValue(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getStringValue(String key) {
        return getStringValue(key, null);
    }

    public String getStringValue(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public void storeStringValue(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * The fair's server: the stored "server_url" if set, else the default from the resources. It
     * ends with '/'.
     */
    public String getServerUrl() {
        String url = getStringValue(KEY_SERVER_URL);
        return !TextUtils.isEmpty(url) ? url : mContext.getString(R.string.server_url);
    }

    /**
     * Shows the tips again and remembers the version they were reset for.
     */
    public void resetTutorials(int versionCode) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : TUTORIAL_KEYS) {
            editor.remove(key);
        }
        editor.putInt("version_name", versionCode).apply();
    }

    /**
     * Removes every setting but the server's address.
     */
    public void resetSettings() {
        String serverUrl = getStringValue(KEY_SERVER_URL);
        mPrefs.edit().clear().putString(KEY_SERVER_URL, serverUrl).apply();
    }
}
