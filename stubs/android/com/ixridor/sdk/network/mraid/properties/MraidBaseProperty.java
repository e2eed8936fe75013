// Stand-in for the ad SDK's request property: a key and a value, formed as key:value.
package com.ixridor.sdk.network.mraid.properties;

import org.json.JSONObject;

import java.util.List;

public class MraidBaseProperty {

    final String key;
    final Object value;

    public MraidBaseProperty(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Numbers and booleans are written as they are, anything else as a quoted string.
     */
    public String formProperty(boolean useQuotesOnKey) {
        return (useQuotesOnKey ? JSONObject.quote(key) : key) + ":" + formValue();
    }

    protected String formValue() {
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Forms {key:value,...}; with quotes on the keys this is JSON.
     */
    public static String formObject(List<MraidBaseProperty> properties, boolean useQuotesOnKey) {
        StringBuilder result = new StringBuilder("{");
        for (MraidBaseProperty property : properties) {
            if (result.length() > 1) {
                result.append(',');
            }
            result.append(property.formProperty(useQuotesOnKey));
        }
        return result.append('}').toString();
    }
}
