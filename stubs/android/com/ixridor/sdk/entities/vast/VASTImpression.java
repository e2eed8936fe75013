// Stand-in for the ad SDK's VAST Impression entity: the impression URL.
package com.ixridor.sdk.entities.vast;

public class VASTImpression {

    private final String text;

    public VASTImpression(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
