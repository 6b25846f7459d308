// The game cloud services example: does the game's part once the app has started. It downloads a file from the
// server stand-in and posts a request to it through com.obvovel.gcs.Utils, then prints what the game received.
package gamehost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvovel.bakeacake.MainActivity;
import com.obvovel.gcs.Utils;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            Robolectric.buildActivity(MainActivity.class).setup();
            Game.RECEIVED.clear();
            Utils.DownloadFile(1L, server.url("level2.pack"), "packs/level2.pack", 11);
            waitFor("gcs.OnFinish");
            System.out.println("downloaded: " + new String(Files.readAllBytes(new File(Utils.GetPathToRootFolder(), "packs/level2.pack").toPath()), StandardCharsets.UTF_8));
            Utils.PostRequest(2L, server.url("echo"), "{\"score\":120}", "token");
            waitFor("gcs.OnRequestSuccess");
            for (String call : Game.RECEIVED) {
                System.out.println("game received: " + call);
            }
        }
    }

    private static void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 500 && !Game.RECEIVED.toString().contains(call); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
