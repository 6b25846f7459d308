/*
 * Checks the AdSystem singleton under Robolectric: how it passes lifecycle events and the player
 * id to listeners, how it replays the advertising-id event, how many queued callbacks each
 * ExecuteCallbacks runs, and how permission requests go when a rationale dialog is declined. It
 * also checks the Utils JSON number helpers. Listener writes each notification as a short string
 * so the order of events can be checked in one comparison.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.obvovel.bakeacake.MainActivity;

import gamehost.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest {
    static class Listener implements AdSystem.IAdSystemNotification {
        final List<String> events = new ArrayList<>();
        public void OnCreate() { events.add("create"); }
        public void OnStart() { events.add("start"); }
        public void OnResume() { events.add("resume"); }
        public void OnStop() { events.add("stop"); }
        public void OnPause() { events.add("pause"); }
        public void OnDestroy() { events.add("destroy"); }
        public void OnActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
        public void OnAdvertisingIdReceived() { events.add("advertisingId"); }
        public void OnPlayerIdSet(String playerId) { events.add("player " + playerId); }
    }

    @Test
    public void theActivitysLifecycleAndThePlayerIdReachListenersUntilRemoved() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        AdSystem adSystem = AdSystem.GetInstance();
        Listener kept = new Listener();
        Listener removed = new Listener();
        adSystem.AddListener(kept);
        adSystem.AddListener(removed);
        // Clears anything written while the listeners were being added, such as a replayed event,
        // so only what follows RemoveListener is compared.
        kept.events.clear();
        removed.events.clear();
        adSystem.RemoveListener(removed);
        // Restart does not appear as an event of its own: pause, stop, restart, resume must give
        // pause, stop, start, resume.
        controller.pause().stop().restart().resume();
        shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, null);
        adSystem.SetPlayerId("p1");
        assertEquals(Arrays.asList("pause", "stop", "start", "resume", "result 7", "player p1"), kept.events);
        assertTrue(removed.events.isEmpty());
    }

    @Test
    public void advertisingIdIsReplayedToALaterListener() throws Exception {
        Host.start();
        final Listener early = new Listener();
        AdSystem.GetInstance().AddListener(early);
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return early.events.contains("advertisingId"); }
        });
        Listener late = new Listener();
        // A listener added after the advertising id has arrived hears it at once, and that event
        // only.
        AdSystem.GetInstance().AddListener(late);
        assertEquals(java.util.Collections.singletonList("advertisingId"), late.events);
    }

    @Test
    public void callbacksWaitForExecuteCallbacksUpToTheCount() throws Exception {
        Host.start();
        final List<Integer> ran = new ArrayList<>();
        // With a limit of 2 and three queued callbacks, the first call runs two and the next runs
        // one, in the order they were added; AddCallback itself runs nothing.
        AdSystem capped = AdSystem.CreateAdSystemInstance(AdSystem.GetInstance().GetActivity(), AdSystem.EMarket.GOOGLE, 2);
        for (int i = 0; i < 3; ++i) {
            final int n = i;
            capped.AddCallback(new Runnable() { public void run() { ran.add(n); } });
        }
        assertTrue(ran.isEmpty());
        assertEquals(2, capped.ExecuteCallbacks());
        assertEquals(1, capped.ExecuteCallbacks());
        assertEquals(Arrays.asList(0, 1, 2), ran);

        // EXECUTE_CALLBACK_ALL runs the whole queue in one call.
        AdSystem all = AdSystem.CreateAdSystemInstance(capped.GetActivity(), AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
        all.AddCallback(new Runnable() { public void run() { ran.add(3); } });
        all.AddCallback(new Runnable() { public void run() { ran.add(4); } });
        assertEquals(2, all.ExecuteCallbacks());

        // EXECUTE_CALLBACK_NONE runs each callback inside AddCallback, so nothing is left for
        // ExecuteCallbacks and it returns 0.
        AdSystem now = AdSystem.CreateAdSystemInstance(capped.GetActivity(), AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
        now.AddCallback(new Runnable() { public void run() { ran.add(5); } });
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), ran);
        assertEquals(0, now.ExecuteCallbacks());
    }

    @Test
    public void aDeclinedRationaleLetsTheNextPermissionRequestGoAhead() throws Exception {
        Host.start();
        AdSystem adSystem = AdSystem.GetInstance();
        final List<String> ran = new ArrayList<>();
        shadowOf(adSystem.GetActivity().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The dialog listener declines at once, so the camera request must end in its decline
        // runnable, and the following request for an already granted permission must run its grant
        // runnable even with a null decline.
        adSystem.SetPermissionDialogListener((permission, accept, decline) -> decline.run());
        adSystem.RequestPermission(Manifest.permission.CAMERA, () -> ran.add("camera"), () -> ran.add("camera declined"));
        shadowOf(adSystem.GetActivity().getApplication()).grantPermissions(Manifest.permission.INTERNET);
        adSystem.RequestPermission(Manifest.permission.INTERNET, () -> ran.add("internet"), null);
        assertEquals(Arrays.asList("camera declined", "internet"), ran);
    }

    @Test
    public void aNullJsonNumberGivesTheDefault() throws Exception {
        JSONObject json = new JSONObject("{\"count\":null}");
        // A JSON null gives the supplied default: {"count":null} yields 5 and 6L.
        assertEquals(5, Utils.OptIntFormJson(json, "count", 5));
        assertEquals(6L, Utils.OptLongFormJson(json, "count", 6L));
    }
}
