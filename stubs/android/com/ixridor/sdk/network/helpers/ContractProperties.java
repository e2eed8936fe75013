// Stand-in for the ad SDK's contract properties: the placement parameters of an ad request.
package com.ixridor.sdk.network.helpers;

import android.content.Context;

import com.ixridor.sdk.network.builders.RequestPropertyBuilder2;
import com.ixridor.sdk.network.entities.AdformEnum;
import com.ixridor.sdk.network.entities.Dimen;

import java.util.List;

public class ContractProperties {

    private int masterTagId;
    private AdformEnum.PlacementType placementType;
    private Dimen adSize;
    private List<Dimen> supportedAdSizes;
    private boolean enableAdditionalDimensions;

    public ContractProperties(Context context) {
    }

    public void setMasterTagId(int masterTagId) {
        this.masterTagId = masterTagId;
    }

    public void setPlacementType(AdformEnum.PlacementType placementType) {
        this.placementType = placementType;
    }

    public void setAdSize(Dimen adSize) {
        this.adSize = adSize;
    }

    public void setSupportedAdSizes(List<Dimen> supportedAdSizes) {
        this.supportedAdSizes = supportedAdSizes;
    }

    public void setEnableAdditionalDimensions(boolean enableAdditionalDimensions) {
        this.enableAdditionalDimensions = enableAdditionalDimensions;
    }

    /**
     * The request body: placement, size and sizes as "WxH" joined by commas.
     */
    public RequestPropertyBuilder2 getRequestPropertyBuilder(Context context) {
        StringBuilder sizes = new StringBuilder();
        if (supportedAdSizes != null) {
            for (Dimen size : supportedAdSizes) {
                sizes.append(sizes.length() > 0 ? "," : "").append(size.width).append('x').append(size.height);
            }
        }
        return RequestPropertyBuilder2.init()
                .setUseQuotesOnKey(true)
                .addProperty("mid", masterTagId)
                .addProperty("placement", placementType)
                .addProperty("w", adSize != null ? adSize.width : null)
                .addProperty("h", adSize != null ? adSize.height : null)
                .addProperty("sizes", sizes.length() > 0 ? sizes.toString() : null)
                .addProperty("additionaldimensions", enableAdditionalDimensions);
    }

    public RequestPropertyBuilder2 getUrlProperties() {
        return RequestPropertyBuilder2.init().addProperty("mid", masterTagId);
    }

    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent");
    }
}
