/*
 * Forwards each connectivity broadcast to the native game as a "netStatusChanged" message carrying
 * the activity's "isNetEnabled" value; the AdSystem's activity must be a MainActivityBase.
 */
package com.meltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvovel.adsystem.AdSystem;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivityBase activity = (MainActivityBase) AdSystem.GetInstance().GetActivity();
        NativeBridgeCallback.messageReceived(activity.getTag(), "netStatusChanged", activity.obtainValue("isNetEnabled"));
    }
}
