// Stand-in for the ad SDK's banner load callbacks.
package com.ixridor.sdk.interfaces;

import com.ixridor.sdk.pub.views.AdInline;

public interface AdListener {
    public void onAdLoadSuccess(AdInline adInline);

    public void onAdLoadFail(AdInline adInline, String code);

    public void onAdOpen(AdInline adInline);

    public void onAdClose(AdInline adInline);
}
