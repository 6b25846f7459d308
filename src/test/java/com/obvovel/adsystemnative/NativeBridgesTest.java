/*
 * Tests that the native bridge classes in this package pass SDK callbacks on to the game, checking
 * each one as a call recorded in Game.RECEIVED whose first argument is the long handle the bridge
 * was built with, and that they stop passing them on after Release. The first test runs a Module
 * and a Communicator against a local GameServer that serves campaign.json and follows the refresh
 * round trip. The second feeds interstitial, video and session events and checks the int codes the
 * enums become. The third sends a Request to an echo endpoint and to an address where nothing
 * listens. Calls made on other threads are waited for with Host.awaitGame.
 */
package com.obvovel.adsystemnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Connection;
import com.obvovel.adsystem.ObvovelInterstitial.EButton;
import com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError;
import com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason;
import com.obvovel.adsystem.Parameters;

import gamehost.Game;
import gamehost.Host;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgesTest {
    /**
     * Copies the list while holding its lock, so the assertions read a fixed snapshot that other
     * threads adding calls cannot change during the check.
     */
    private static List<String> received() {
        synchronized (Game.RECEIVED) {
            return new ArrayList<>(Game.RECEIVED);
        }
    }

    @Test
    public void moduleAndCommunicatorHandTheRefreshToTheGameUntilReleased() throws Exception {
        // The "Native" section of this campaign file, {"a":1}, is what nativeRefresh later
        // receives for the module named "Native".
        File root = Files.createTempDirectory("adserver").toFile();
        Files.write(new File(root, "campaign.json").toPath(), "{\"Native\":{\"a\":1}}".getBytes(StandardCharsets.UTF_8));
        try (GameServer server = new GameServer(root, "secret")) {
            Host.start();
            Map<Integer, Object> parameters = new HashMap<>();
            parameters.put(Parameters.EKey.COMMUNICATOR_ADDRESSES, server.url("refresh"));
            parameters.put(Parameters.EKey.COMMUNICATOR_SHARED_SECRET, "secret");
            // Handles 6 and 5 appear as the first argument of every recorded call, which lets the
            // assertions tell communicator calls from module calls.
            Communicator listener = new Communicator(6L);
            com.obvovel.adsystem.Communicator communicator = new com.obvovel.adsystem.Communicator(listener, parameters);
            // Building the module records nativeStart(5) at once, so it can be asserted right
            // away, while the refresh goes to the server asynchronously.
            Module module = new Module(5L, communicator, "Native");
            assertTrue(received().contains("Module.nativeStart(5)"));
            // Once the response callback has arrived, the query, refresh and device-id calls
            // asserted below have already been recorded.
            Host.awaitGame("Communicator.nativeOnCommunicatorResponseReceived(6)");
            assertTrue(received().contains("Module.nativeBuildRefreshQuery(5, 1, {}, true)"));
            assertTrue(received().contains("Module.nativeRefresh(5, 1, {\"a\":1})"));
            assertTrue(received().contains("Communicator.nativeOnCommunicatorDeviceIdLoaded(6)"));
            // A language change on the communicator reaches the live module as
            // nativeOnLanguageChanged with the module's handle.
            communicator.SetLanguage("fr");
            assertTrue(received().contains("Module.nativeOnLanguageChanged(5, fr)"));

            // After both releases the communicator keeps talking to the server, but nothing may
            // reach the game any more.
            module.Release();
            listener.Release();
            Game.RECEIVED.clear();
            communicator.SetLanguage("de");
            AdSystem.GetInstance().OnResume();
            // Two server requests show that the released objects still made network traffic;
            // settle then lets queued callbacks run before the empty check.
            Host.await(() -> server.requests.size() == 2);
            Host.settle();
            assertEquals(new ArrayList<String>(), received());
        }
    }

    @Test
    public void listenersHandEachEventWithItsIntCodesUntilReleased() {
        Host.start();
        Game.RECEIVED.clear();
        ObvovelInterstitial interstitial = new ObvovelInterstitial(7L);
        // The expected list below fixes the codes: EButton.CLOSE arrives as 1, INSTALL and
        // NO_INTERNET_CONNECTION as 0, and ERemoveReason.LOAD_FAILED as 3.
        interstitial.OnObvovelInterstitialClose(EButton.CLOSE);
        interstitial.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
        interstitial.OnObvovelInterstitialCustomRemoved(ERemoveReason.LOAD_FAILED);
        Video video = new Video(8L);
        video.OnVideoReward(Parameters.EProviders.ADMOB, "coins", 3);
        Session session = new Session(9L);
        session.OnSessionUpdated("answer", 42L);
        // The error arrives as its message, and the null second argument arrives as 0.
        session.OnSessionFailed(new Error("broken"), null);
        assertEquals(java.util.Arrays.asList(
                "ObvovelInterstitial.nativeOnObvovelInterstitialClose(7, 1)",
                "ObvovelInterstitial.nativeOnObvovelInterstitialButtonWithError(7, 0, 0)",
                "ObvovelInterstitial.nativeOnObvovelInterstitialCustomRemoved(7, 3)",
                "Video.nativeOnVideoReward(8, coins, 3)",
                "Session.nativeOnSessionUpdatedWithUserData(9, answer, 42)",
                "Session.nativeOnSessionFailedWithUserData(9, broken, 0)"), received());

        Game.RECEIVED.clear();
        // After Release, events on each of the three listeners are dropped, so the list stays
        // empty.
        interstitial.Release();
        video.Release();
        session.Release();
        interstitial.OnObvovelInterstitialShow();
        video.OnVideoLoad(Parameters.EProviders.ADMOB);
        session.OnSessionCanceled(1L);
        assertEquals(new ArrayList<String>(), received());
    }

    @Test
    public void requestHandsTheAnswerOrTheFailureCodeToTheGame() throws Exception {
        Host.start();
        File root = Files.createTempDirectory("server").toFile();
        try (GameServer server = new GameServer(root, "secret")) {
            Request listener = new Request(10L);
            // The listener is set before Start, so both the received and the validated callbacks
            // reach handle 10.
            com.obvovel.adsystem.Request request = new Connection(new String[] { server.url("echo") }, "secret").Request(new com.obvovel.adsystem.Request.Data("hi"));
            request.SetListener(listener);
            request.Start();
            Host.awaitGame("Request.nativeOnResponseValidated(10, {\"echo\":\"hi\"})");
            // The received callback carries the body plus the signature the server computed with
            // the shared secret.
            assertTrue(received().contains("Request.nativeOnResponseReceived(10, {\"echo\":\"hi\"}, " + server.sign("{\"echo\":\"hi\"}") + ")"));

            // Nothing listens on port 1 here, so the request fails with code 2 and the message
            // shown.
            com.obvovel.adsystem.Request dead = new Connection(new String[] { "http://127.0.0.1:1/" }, "secret").Request(new com.obvovel.adsystem.Request.Data("hi"));
            dead.SetListener(listener);
            dead.Start();
            Host.awaitGame("Request.nativeOnRequestFailed(10, 2, Couldn't get response)");
        }
    }
}
