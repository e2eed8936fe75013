// Stand-in for the ad SDK's device and app helpers used to build an ad request.
package com.ixridor.sdk.network.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ixridor.sdk.network.entities.Dimen;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CoreUtils {

    public static Dimen pullFullScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Dimen(dm.widthPixels, dm.heightPixels);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getApplicationName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * Reverses the first two package segments, e.g. "com.example.app" gives "example.com".
     */
    public static String getDomain(String packageName) {
        String[] parts = packageName.split("\\.");
        if (parts.length < 2) {
            return packageName;
        }
        return parts[1] + "." + parts[0];
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Apps cannot read the IMEI, so there is none.
     */
    public static String getDeviceImei(Context context) {
        return null;
    }

    public static String getDeviceAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Apps cannot read the MAC address, so there is none.
     */
    public static String getMacAddress(Context context) {
        return null;
    }

    public static String stringToSha1(String value) {
        return hash("SHA-1", value);
    }

    public static String stringToMd5(String value) {
        return hash("MD5", value);
    }

    private static String hash(String algorithm, String value) {
        if (value == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(value.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    // Consent values a consent management platform stores in the default preferences (IAB keys)

    public static boolean getCMPPresent(Context context) {
        return getPreferences(context).getBoolean("IABConsent_CMPPresent", false);
    }

    /**
     * 1 = in gdpr region, 0 = not in gdpr region, -1 = unknown.
     */
    public static int getGdprFromPreferences(Context context) {
        String subjectToGdpr = getPreferences(context).getString("IABConsent_SubjectToGDPR", null);
        if ("1".equals(subjectToGdpr)) {
            return 1;
        }
        if ("0".equals(subjectToGdpr)) {
            return 0;
        }
        return -1;
    }

    public static String getGdprConsentStringFromPreferences(Context context) {
        return getPreferences(context).getString("IABConsent_ConsentString", null);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
