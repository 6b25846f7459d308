package com.meltevel;

import android.app.Activity;

public class ObvovelAssistant {
    public static void onCreate(Activity activity) {
        com.obvovel.gcs.Utils.OnCreate(activity);
    }

    public static native void setPlayerInfo(String id, String name);

    // The game checks the purchase and answers through MainActivityBase.obvovelConsumePurchase.
    public static native void sendBuyCommand(String name, String token, boolean restoration);
}
