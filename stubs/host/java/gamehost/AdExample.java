// The ad system example: does the game's part once the app has started. It creates the Communicator and the
// modules with the native listeners of com.obvovel.adsystemnative (by reflection, as JNI reaches their
// package-private constructors) against the ad-server stand-in, waits for the first refresh that the
// Communicator sends by itself, shows the interstitial and plays the video, then prints what the game received.
package gamehost;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Advertisers;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.ObvovelInterstitial;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Video;
import com.obvovel.bakeacake.MainActivity;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdExample {
    @Test
    public void run() throws Exception {
        File folder = Files.createTempDirectory("adserver").toFile();
        Files.copy(Paths.get("src/main/res/drawable/notification_icon.png"), new File(folder, "pie.png").toPath());
        try (GameServer server = new GameServer(folder, "secret")) {
            Files.write(new File(folder, "campaign.json").toPath(), ("{\"Video\":{\"Video\":\"admob\"},\"ObvovelInterstitial\":{\"FeatureID\":5,"
                    + "\"FeatureText\":\"Try Pie Shop\",\"FeatureLink\":\"market://details?id=pie\",\"FeatureImage\":\"" + server.url("pie.png")
                    + "\"},\"Game\":{\"bonus\":3}}").getBytes(StandardCharsets.UTF_8));
            Robolectric.buildActivity(MainActivity.class).setup();
            Game.RECEIVED.clear();

            Map<Integer, Object> parameters = new HashMap<>();
            parameters.put(Parameters.EKey.COMMUNICATOR_ADDRESSES, server.url("refresh"));
            parameters.put(Parameters.EKey.COMMUNICATOR_SHARED_SECRET, "secret");
            parameters.put(Parameters.EKey.OBVOVEL_INTERSTITIAL_LANGUAGES, "en");
            parameters.put(Parameters.EKey.ADMOB_VIDEO_AD_UNIT, "bakeacake-admob-rewarded");
            parameters.put(Parameters.EKey.TUNE_ADVERTISER_ID, "bakeacake-tune");
            parameters.put(Parameters.EKey.TUNE_CONVERSION_KEY, "bakeacake-tune-key");
            Communicator communicator = new Communicator(
                    (Communicator.ICommunicator) listener(com.obvovel.adsystemnative.Communicator.class, 1L), parameters);
            new Advertisers(communicator, parameters);
            Video video = new Video(communicator, (Video.IVideo) listener(com.obvovel.adsystemnative.Video.class, 2L), parameters);
            ObvovelInterstitial interstitial = new ObvovelInterstitial(communicator,
                    (ObvovelInterstitial.IObvovelInterstitial) listener(com.obvovel.adsystemnative.ObvovelInterstitial.class, 3L), parameters);
            new com.obvovel.adsystemnative.Module(4L, communicator, "Game");

            waitFor("ObvovelInterstitial.nativeOnObvovelInterstitialReloaded");
            waitFor("Video.nativeOnVideoLoad");
            System.out.println("interstitial shown: " + interstitial.Show());
            waitFor("ObvovelInterstitial.nativeOnObvovelInterstitialShow");
            video.Show();
            waitFor("Video.nativeOnVideoClose");
            for (String call : Game.RECEIVED) {
                System.out.println("game received: " + call);
            }
        }
    }

    private static Object listener(Class<?> type, long handle) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(handle);
    }

    private static void waitFor(String call) throws Exception {
        Host.await(() -> {
            AdSystem.GetInstance().ExecuteCallbacks();
            return Host.received(call);
        });
    }
}
