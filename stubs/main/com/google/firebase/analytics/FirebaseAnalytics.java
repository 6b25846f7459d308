// Stand-in for Firebase Analytics: records the user id, user properties and events it is given in RECORDED.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void setUserId(String id) {
        RECORDED.add("setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        RECORDED.add("setUserProperty " + name + " " + value);
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<String, Object>();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        RECORDED.add("logEvent " + name + " " + values);
    }
}
