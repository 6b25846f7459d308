// Stand-in for the DevToDev analytics SDK: records what it is given in RECORDED.
package com.devtodev.core;

import android.content.Context;

import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.devtodev.core.data.metrics.aggregated.progression.params.LocationEventParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public final class DevToDev {
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    public static final class ActivePlayer {
        public void setUserData(String key, Object value) {
            RECORDED.add("setUserData " + key + " " + value);
        }
    }

    /**
     * Only the app id is recorded and the secret key is ignored; nothing is sent, unlike the SDK.
     */
    public static void init(Context context, String appId, String secretKey) {
        RECORDED.add("init " + appId);
    }

    public static void setUserId(String userId) {
        RECORDED.add("setUserId " + userId);
    }

    /**
     * Each call gives a fresh ActivePlayer that only records.
     */
    public static ActivePlayer getActivePlayer() {
        return new ActivePlayer();
    }

    public static void customEvent(String eventName, CustomEventParams params) {
        RECORDED.add("customEvent " + eventName + " " + params);
    }

    public static void setCurrentLevel(int level) {
        RECORDED.add("setCurrentLevel " + level);
    }

    public static void levelUp(int level, HashMap<String, Integer> balance) {
        RECORDED.add("levelUp " + level + " " + new TreeMap<String, Integer>(balance));
    }

    public static void tutorialCompleted(int step) {
        RECORDED.add("tutorialCompleted " + step);
    }

    public static void startProgressionEvent(String locationName, LocationEventParams params) {
        RECORDED.add("startProgressionEvent " + locationName + " " + params);
    }

    public static void endProgressionEvent(String locationName, LocationEventParams params) {
        RECORDED.add("endProgressionEvent " + locationName + " " + params);
    }

    public static void realPayment(String orderId, float price, String productId, String currency) {
        RECORDED.add("realPayment " + orderId + " " + price + " " + productId + " " + currency);
    }
}
