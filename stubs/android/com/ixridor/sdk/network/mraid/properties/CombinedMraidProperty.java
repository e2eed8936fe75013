// Stand-in for the ad SDK's nested request property: a key whose value is an object of properties.
package com.ixridor.sdk.network.mraid.properties;

import java.util.List;

public class CombinedMraidProperty extends MraidBaseProperty {

    private final boolean useQuotesOnKey;

    private CombinedMraidProperty(String key, boolean useQuotesOnKey, List<MraidBaseProperty> properties) {
        super(key, properties);
        this.useQuotesOnKey = useQuotesOnKey;
    }

    public static CombinedMraidProperty create(String key, boolean useQuotesOnKey, List<MraidBaseProperty> properties) {
        return new CombinedMraidProperty(key, useQuotesOnKey, properties);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected String formValue() {
        return formObject((List<MraidBaseProperty>) value, useQuotesOnKey);
    }
}
