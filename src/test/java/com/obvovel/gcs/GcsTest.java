/*
 * Tests the static Utils helpers and NotificationService against a local GameServer whose root is
 * a temporary folder, with MainActivity started so they have a context. Results are checked as
 * gcs.* calls in Game.RECEIVED, which is cleared after startup so each test sees only its own
 * calls. Covered are push notifications with buttons, resumable downloads with error codes, signed
 * POST requests, connectivity checks, cache, device values and hashes, and delayed runnables. The
 * server is closed after each test.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.bakeacake.MainActivity;

import gamehost.Game;
import gamehost.Host;
import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GcsTest {
    /**
     * Nothing listens at this address, so it is used for connection failures.
     */
    private static final String DEAD = "http://127.0.0.1:1/";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = new GameServer(folder.getRoot(), "secret");
        activity = Host.start().get();
        Game.RECEIVED.clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Writes into the server root, so server.url(name) then serves the content.
     */
    private File serve(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static boolean received(String call) {
        return Game.RECEIVED.contains(call);
    }

    @Test
    public void aPushNotificationShowsItsMessageAndItsCloseAndTapReachTheGameOnce() throws Exception {
        // The copied image is what the "url" field points to, and it shows up as the big picture.
        Files.copy(Paths.get("src/main/res/drawable/notification_icon.png"), new File(folder.getRoot(), "cake.png").toPath());
        Bundle data = new Bundle();
        data.putString("title", "Fresh cakes");
        data.putString("body", "Come and bake");
        data.putString("message", "news");
        data.putString("url", server.url("cake.png"));
        // A button with an id uses that id as its intent action; one without an id gets
        // CLOSE_ACTION.
        data.putString("btns", "[{\"title\":\"Open\",\"id\":\"open\"},{\"title\":\"Later\"}]");
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Fresh cakes", shadowOf(notification).getContentTitle());
        assertEquals("Come and bake", shadowOf(notification).getContentText());
        assertNotNull(shadowOf(notification).getBigPicture());
        assertEquals(2, notification.actions.length);
        assertEquals("open", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(NotificationService.CLOSE_ACTION, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        // Dismissing removes the notification and queues a close action for message "news".
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        activity.onNewIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // Checking twice still gives each queued action only once: the close from the dismissal,
        // then the open from the tap.
        Utils.CheckPushNotificationActions();
        Utils.CheckPushNotificationActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("gcs.OnPushNotificationAction(news, close)", "gcs.OnPushNotificationAction(news, open)"), Game.RECEIVED);

        // Malformed button JSON means no notification is shown.
        data.putString("btns", "[{\"title\":");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        data.putString("btns", "[{\"title\":\"Later\"}]");
        service.onMessageReceived(new RemoteMessage(data));
        // After a one-second pause a second message with another title and message is posted; the
        // older notification, found by its title, still carries its own "news" extra.
        Thread.sleep(1000);
        data.putString("title", "Sale");
        data.putString("message", "sale");
        service.onMessageReceived(new RemoteMessage(data));
        Notification older = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Fresh cakes".contentEquals(shadowOf(n).getContentTitle())).findFirst().get();
        assertEquals("news", shadowOf(older.contentIntent).getSavedIntent().getBundleExtra("notification").getString("message"));
        // Its only button has no id, so both the button and the dismissal queue a close, and two
        // close entries for "news" are delivered.
        older.actions[0].actionIntent.send();
        older.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Game.RECEIVED.clear();
        Utils.CheckPushNotificationActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("gcs.OnPushNotificationAction(news, close)", "gcs.OnPushNotificationAction(news, close)"), Game.RECEIVED);
    }

    @Test
    public void aDownloadReportsProgressWithTheCallersSizeAndResumesFromItsTmpFile() throws Exception {
        serve("pack.bin", "0123456789");
        // The returned id ties the callbacks together, and the progress call carries the caller's
        // size 99 as its last value beside the real length 10.
        int first = Utils.DownloadFile(11L, server.url("pack.bin"), "dlc/pack.bin", 99);
        Host.awaitGame("gcs.OnFinish(11, " + first + ")");
        assertTrue(received("gcs.OnRegisterProgress(11, " + first + ", 10, 99)"));
        File target = new File(Utils.GetPathToRootFolder() + "dlc/pack.bin");
        assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(target.getPath() + ".tmp").exists());

        // A leftover four-byte .tmp file makes the next download ask only for bytes=4- and append
        // the rest; ids go up by one with each call.
        Files.write(Paths.get(target.getPath() + ".tmp"), "0123".getBytes(StandardCharsets.UTF_8));
        int second = Utils.DownloadFile(12L, server.url("pack.bin"), "dlc/pack.bin", 10);
        Host.awaitGame("gcs.OnFinish(12, " + second + ")");
        assertEquals(second, first + 1);
        assertTrue(server.requests.contains("GET /pack.bin bytes=4-"));
        assertTrue(received("gcs.OnRegisterProgress(12, " + second + ", 10, 10)"));
        assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        new File(folder.getRoot(), "whole").mkdir();
        serve("whole/pack.bin", "0123456789");
        Files.write(Paths.get(target.getPath() + ".tmp"), "0123".getBytes(StandardCharsets.UTF_8));
        // Utils.OnDestroy is called right after the start, and the download still finishes with
        // the ten bytes, not the four old bytes plus a full copy.
        int third = Utils.DownloadFile(13L, server.url("whole/pack.bin"), "dlc/pack.bin", 10);
        Utils.OnDestroy();
        Host.awaitGame("gcs.OnFinish(13, " + third + ")");
        assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedDownloadGivesItsErrorCode() throws Exception {
        // The error codes seen: a missing file gives 5, status 504 and 408 both give 2, and a
        // closed port gives 3.
        int missing = Utils.DownloadFile(1L, server.url("missing.bin"), "a.bin", 1);
        Host.awaitGame("gcs.OnFail(1, " + missing + ", 5)");
        int timeout = Utils.DownloadFile(2L, server.url("status/504"), "b.bin", 1);
        Host.awaitGame("gcs.OnFail(2, " + timeout + ", 2)");
        int clientTimeout = Utils.DownloadFile(3L, server.url("status/408"), "c.bin", 1);
        Host.awaitGame("gcs.OnFail(3, " + clientTimeout + ", 2)");
        int refused = Utils.DownloadFile(4L, DEAD + "d.bin", "d.bin", 1);
        Host.awaitGame("gcs.OnFail(4, " + refused + ", 3)");
    }

    @Test
    public void aPostRequestSendsTheTokenAsContentHashAndReportsTheAnswerOrTheError() throws Exception {
        String body = "{\"Modules\":{}}";
        // The token goes as the content hash; on success the game gets the answer together with
        // its signature.
        Utils.PostRequest(1L, server.url("refresh"), body, server.sign(body));
        Host.awaitGame("gcs.OnRequestSuccess(1, ");
        String success = Game.RECEIVED.get(0);
        // The answer is cut out between the prefix and the last ", ", so the whole call can be
        // rebuilt and compared.
        String answer = success.substring("gcs.OnRequestSuccess(1, ".length(), success.lastIndexOf(", "));
        assertEquals("gcs.OnRequestSuccess(1, " + answer + ", " + server.sign(answer) + ")", success);

        // An answer with no hash, a 504 and a closed port give these three messages; only the
        // connection failure has a nonzero code, 9.
        Utils.PostRequest(2L, server.url("unsigned"), "x", "t");
        Host.awaitGame("gcs.OnRequestFail(2, Response hash not found, 0)");
        Utils.PostRequest(3L, server.url("status/504"), "x", "t");
        Host.awaitGame("gcs.OnRequestFail(3, Gateway timeout, 0)");
        Utils.PostRequest(4L, DEAD, "x", "t");
        Host.awaitGame("gcs.OnRequestFail(4, Cannot connect, 9)");
    }

    @Test
    public void connectivityIsReportedAndCheckedAgainstTheUrls() throws Exception {
        assertTrue(Utils.IsConnectedToInternet());
        // Removing the network and broadcasting the change sends OnInternetDisconnected and makes
        // IsConnectedToInternet false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received("gcs.OnInternetDisconnected()"));
        assertFalse(Utils.IsConnectedToInternet());

        serve("ping", "ok");
        // One reachable URL is enough for true even though the first URL is dead, while a 404
        // answer gives false.
        Utils.CheckInternetConnection(new String[] { DEAD, server.url("ping") }, 2);
        Host.awaitGame("gcs.OnInternetConnectionCheck(true)");
        Game.RECEIVED.clear();
        Utils.CheckInternetConnection(new String[] { DEAD, server.url("status/404") }, 3);
        Host.awaitGame("gcs.OnInternetConnectionCheck(false)");
    }

    @Test
    public void deviceValuesCacheAndHashes() throws Exception {
        // An unsaved key loads as "".
        assertEquals("", Utils.LoadCache("level"));
        Utils.SaveCache("level", "7");
        assertEquals("7", Utils.LoadCache("level"));
        assertEquals("1.0", Utils.GetVersion());
        assertEquals(1, Utils.GetBuild());
        assertEquals(Build.MODEL, Utils.GetDeviceModel());
        assertEquals(Build.VERSION.RELEASE, Utils.GetDeviceOSVersion());
        assertEquals("US", Utils.GetDeviceRegion());
        assertEquals("a1b2c3d4e5f60718", Utils.GetDeviceIdentifier());
        assertEquals("en", Utils.GetDeviceLanguage());
        assertTrue(Utils.GetPathToRootFolder().endsWith("/"));
        Files.write(Paths.get(Utils.GetPathToRootFolder() + "abc.txt"), "abc".getBytes(StandardCharsets.UTF_8));
        // File and data hashes come back as lowercase hex of 32 and 40 digits for the bytes "abc";
        // a missing file gives "".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.GetFileHash("abc.txt"));
        assertEquals("", Utils.GetFileHash("none.txt"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.GetDataHash("abc"));
        // The free space is the available block count times the block size: 10 × BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, Utils.GetFreeSpaceOnDevice());
    }

    @Test
    public void aPostedRunnableRunsAfterItsDelayUnlessRemoved() {
        // At 499 ms the runnable has not run; one more millisecond reaches the 500 ms delay and it
        // runs.
        Utils.PostRunnable(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(received("gcs.OnRunnable()"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(received("gcs.OnRunnable()"));

        Game.RECEIVED.clear();
        Utils.PostRunnable(500);
        // Removing before the delay ends cancels it, so even after 1000 ms nothing arrives.
        Utils.RemoveRunnable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(received("gcs.OnRunnable()"));
    }
}
