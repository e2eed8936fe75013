// Stand-in for the ad SDK's request property builder: collects properties and forms them as one object.
package com.ixridor.sdk.network.builders;

import com.ixridor.sdk.network.mraid.properties.MraidBaseProperty;

import java.util.ArrayList;

public class RequestPropertyBuilder2 {

    private final ArrayList<MraidBaseProperty> properties = new ArrayList<>();
    private boolean useQuotesOnKey;

    public static RequestPropertyBuilder2 init() {
        return new RequestPropertyBuilder2();
    }

    public RequestPropertyBuilder2 setUseQuotesOnKey(boolean useQuotesOnKey) {
        this.useQuotesOnKey = useQuotesOnKey;
        return this;
    }

    /**
     * A null property is skipped.
     */
    public RequestPropertyBuilder2 addProperty(MraidBaseProperty property) {
        if (property != null) {
            properties.add(property);
        }
        return this;
    }

    /**
     * A null value is skipped.
     */
    public RequestPropertyBuilder2 addProperty(String key, Object value) {
        if (value != null) {
            properties.add(new MraidBaseProperty(key, value));
        }
        return this;
    }

    public ArrayList<MraidBaseProperty> getProperties() {
        return properties;
    }

    /**
     * This stand-in adds no custom key-values to a request.
     */
    public boolean hasCustomData() {
        return false;
    }

    public String build() {
        return MraidBaseProperty.formObject(properties, useQuotesOnKey);
    }
}
