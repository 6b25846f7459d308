// Stand-in for the Tune attribution SDK: records the advertiser it is started for, the activity lifecycle it
// is replayed and each measured event in RECORDED.
package com.tune;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tune implements ITune {
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private static Tune instance;

    public static synchronized ITune init(Context context, String advertiserId, String conversionKey, String packageName) {
        RECORDED.add("init " + advertiserId + " " + conversionKey + " " + packageName);
        instance = new Tune();
        return instance;
    }

    public static synchronized Tune getInstance() {
        return instance;
    }

    public static void setDebugMode(boolean debug) {
    }

    public static String getSDKVersion() {
        return "4.0-local";
    }

    public void measureEvent(String eventName) {
        RECORDED.add("measureEvent " + eventName);
    }

    public void measureEvent(TuneEvent event) {
        RECORDED.add("measureEvent " + event);
    }
}
