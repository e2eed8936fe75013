// Stand-in for the ad SDK's VAST VideoClicks entity: the ClickTracking and CustomClick URLs.
package com.ixridor.sdk.entities.vast;

import java.util.ArrayList;

public class VASTVideoClicks {

    private final ArrayList<BaseClickEventTracking> clickTracking;
    private final ArrayList<BaseClickEventTracking> customClick;

    public VASTVideoClicks(ArrayList<BaseClickEventTracking> clickTracking, ArrayList<BaseClickEventTracking> customClick) {
        this.clickTracking = clickTracking;
        this.customClick = customClick;
    }

    public ArrayList<BaseClickEventTracking> getClickTracking() {
        return clickTracking;
    }

    public ArrayList<BaseClickEventTracking> getCustomClick() {
        return customClick;
    }

    public static class BaseClickEventTracking {

        private final String text;

        public BaseClickEventTracking(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
