// The game cloud services example: does the game's part once the app has started. It downloads a file from the
// server stand-in and posts a request to it through com.obvovel.gcs.Utils. Then it does the push host's part:
// delivers a message to NotificationService the way FCM does, prints the notification shown, taps its button
// that has an id, and hands the tap to the game with CheckPushNotificationActions. Last it prints what the game
// received.
package gamehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.obvovel.bakeacake.MainActivity;
import com.obvovel.gcs.NotificationService;
import com.obvovel.gcs.Utils;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GcsExample {
    @Test
    public void run() throws Exception {
        File folder = Files.createTempDirectory("gameserver").toFile();
        Files.write(new File(folder, "level2.pack").toPath(), "cake layers".getBytes(StandardCharsets.UTF_8));
        try (GameServer server = new GameServer(folder, "secret")) {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            Game.RECEIVED.clear();
            Utils.DownloadFile(1L, server.url("level2.pack"), "packs/level2.pack", 11);
            Host.awaitGame("gcs.OnFinish");
            System.out.println("downloaded: " + new String(Files.readAllBytes(new File(Utils.GetPathToRootFolder(), "packs/level2.pack").toPath()), StandardCharsets.UTF_8));
            Utils.PostRequest(2L, server.url("echo"), "{\"score\":120}", "token");
            Host.awaitGame("gcs.OnRequestSuccess");

            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                    .putExtra("title", "Fresh cakes").putExtra("body", "Come and bake").putExtra("message", "news")
                    .putExtra("btns", "[{\"title\":\"Open\",\"id\":\"open\"},{\"title\":\"Later\"}]");
            new FirebaseInstanceIdReceiver().onReceive(app.get(), push);
            Host.await(() -> shadowOf(app.get().getApplication()).peekNextStartedService() != null);
            Robolectric.buildService(NotificationService.class, shadowOf(app.get().getApplication()).getNextStartedService())
                    .create().startCommand(0, 1);
            NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
            Host.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            System.out.println("notification shown: " + shadowOf(notification).getContentTitle() + " / "
                    + shadowOf(notification).getContentText() + ", buttons: " + notification.actions[0].title + ", " + notification.actions[1].title);
            notification.actions[0].actionIntent.send();
            app.newIntent(shadowOf(app.get().getApplication()).getNextStartedActivity());
            Utils.CheckPushNotificationActions();
            Host.awaitGame("gcs.OnPushNotificationAction");
            for (String call : Game.RECEIVED) {
                System.out.println("game received: " + call);
            }
        }
    }
}
