// Stand-in for the ad SDK's header bidding request: the placement type and its core parameters.
package com.ixridor.sdk.network.headerbidding;

import com.ixridor.sdk.network.entities.AdformEnum;
import com.ixridor.sdk.network.entities.Dimen;

import java.util.List;

public class BidRequest {

    final AdformEnum.PlacementType placementType;
    final CoreParameterController coreParameterController;

    public BidRequest(AdformEnum.PlacementType placementType, CoreParameterController coreParameterController) {
        this.placementType = placementType;
        this.coreParameterController = coreParameterController;
    }

    public static class CoreParameterController {

        private final int masterTagId;
        private final Dimen adSize;
        private final List<Dimen> adSupportedSizes;
        private final boolean enableAdditionalDimensions;
        private final int requestTimeOut;

        /**
         * @param requestTimeOut in ms, 0 for none
         */
        public CoreParameterController(int masterTagId, Dimen adSize, List<Dimen> adSupportedSizes,
                                       boolean enableAdditionalDimensions, int requestTimeOut) {
            this.masterTagId = masterTagId;
            this.adSize = adSize;
            this.adSupportedSizes = adSupportedSizes;
            this.enableAdditionalDimensions = enableAdditionalDimensions;
            this.requestTimeOut = requestTimeOut;
        }

        public int getMasterTagId() {
            return masterTagId;
        }

        public Dimen getAdSize() {
            return adSize;
        }

        public List<Dimen> getAdSupportedSizes() {
            return adSupportedSizes;
        }

        public boolean isEnableAdditionalDimensions() {
            return enableAdditionalDimensions;
        }

        public int getRequestTimeOut() {
            return requestTimeOut;
        }
    }
}
