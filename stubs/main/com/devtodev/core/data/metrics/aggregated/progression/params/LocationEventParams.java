// Stand-in for the DevToDev analytics SDK (see com.devtodev.core.DevToDev).
package com.devtodev.core.data.metrics.aggregated.progression.params;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LocationEventParams {
    private Map<String, Number> earned = new TreeMap<String, Number>();
    private Map<String, Number> spent = new TreeMap<String, Number>();
    private boolean success;

    public void setEarned(HashMap<String, Number> earned) {
        this.earned = new TreeMap<String, Number>(earned);
    }

    public void setSpent(HashMap<String, Number> spent) {
        this.spent = new TreeMap<String, Number>(spent);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // Fields print in key order, and success is false until it is set.
        return "earned=" + earned + " spent=" + spent + " success=" + success;
    }
}
