// Stand-in for the ad SDK's global network settings: the GDPR values an app may set (none here).
package com.ixridor.sdk.network;

public class NetworkSettings {

    private static Boolean gdpr;
    private static String gdprConsent;

    public static Boolean getGdpr() {
        return gdpr;
    }

    public static String getGdprConsent() {
        return gdprConsent;
    }
}
