// Stand-in for the ad SDK's bid request carrier property factory.
package com.ixridor.sdk.network.mraid.properties;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class RTBCarrierProperty {

    /**
     * Returns null when the device reports no network operator.
     */
    public static MraidBaseProperty createWithContext(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
        if (TextUtils.isEmpty(carrier)) {
            return null;
        }
        return new MraidBaseProperty("carrier", carrier);
    }
}
