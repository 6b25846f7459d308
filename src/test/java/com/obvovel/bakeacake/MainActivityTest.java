package com.obvovel.bakeacake;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import gamehost.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import gamehost.Host;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndInitBfgReachesTheStandIns() {
        MainActivity activity = Host.start().get();
        activity.sendNativeBridgeMessage("initBfg", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Game.RECEIVED.toString(), Game.RECEIVED.contains("registerObvovelAdSystem(AdSystem)"));
        assertTrue(Game.RECEIVED.contains("gcs.Init()"));
        assertTrue(FirebaseAnalytics.RECORDED.toString(), FirebaseAnalytics.RECORDED.contains("setUserId " + activity.obtainValue("deviceId")));
    }
}
