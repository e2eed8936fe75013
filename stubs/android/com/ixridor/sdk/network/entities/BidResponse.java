// Stand-in for the ad SDK's header bidding response: the served ad and its request/response times.
package com.ixridor.sdk.network.entities;

public class BidResponse {

    private final AdServingEntity adServingEntity;
    private final long requestTimestamp;
    private final long responseTimestamp;

    public BidResponse(AdServingEntity adServingEntity, long requestTimestamp, long responseTimestamp) {
        this.adServingEntity = adServingEntity;
        this.requestTimestamp = requestTimestamp;
        this.responseTimestamp = responseTimestamp;
    }
}
