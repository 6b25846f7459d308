// Stand-in for the DevToDev analytics SDK (see com.devtodev.core.DevToDev).
package com.devtodev.core.data.metrics.aggregated.events;

import java.util.Map;
import java.util.TreeMap;

public class CustomEventParams {
    private final Map<String, String> values = new TreeMap<String, String>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        // Keys print sorted, so recorded text is stable.
        return values.toString();
    }
}
