// Stand-in for the ad SDK's banner visibility callback.
package com.ixridor.sdk.interfaces;

import com.ixridor.sdk.pub.views.AdInline;

public interface AdStateListener {
    public void onAdVisibilityChange(AdInline adInline, boolean visible);
}
