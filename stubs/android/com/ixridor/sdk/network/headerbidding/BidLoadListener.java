// Stand-in for the ad SDK's header bidding result callback.
package com.ixridor.sdk.network.headerbidding;

import com.ixridor.sdk.network.entities.BidResponse;

public interface BidLoadListener {
    public void onSuccess(BidResponse bidResponse);

    public void onFail(String error);
}
