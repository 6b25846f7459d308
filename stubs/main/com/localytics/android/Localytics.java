// Stand-in for the Localytics analytics SDK: records events, profile attributes and the customer id in RECORDED.
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Localytics {
    /**
     * RECORDED exists only here: each call appends a line instead of sending anything, with
     * attributes sorted by key through TreeMap.
     */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The SDK also has an ORGANIZATION scope.
     */
    public enum ProfileScope {
        APPLICATION
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        RECORDED.add("tagEvent " + eventName + " " + new TreeMap<String, String>(attributes));
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
        RECORDED.add("tagEvent " + eventName + " " + new TreeMap<String, String>(attributes) + " " + customerValueIncrease);
    }

    public static void setProfileAttribute(String attribute, String value, ProfileScope scope) {
        RECORDED.add("setProfileAttribute " + attribute + " " + value + " " + scope);
    }

    public static void incrementProfileAttribute(String attribute, long value, ProfileScope scope) {
        RECORDED.add("incrementProfileAttribute " + attribute + " " + value + " " + scope);
    }

    public static void setCustomerId(String customerId) {
        RECORDED.add("setCustomerId " + customerId);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }
}
