package gamehost;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import com.devtodev.core.DevToDev;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.GameRequestDialog;
import com.localytics.android.Localytics;
import com.obvovel.bakeacake.MainActivity;
import com.tune.Tune;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** What the tests share: the app started as the game starts it, and waiting on the app's threads. */
public final class Host {
    public static ActivityController<MainActivity> start() {
        // The tests share one process, where the app's exit on destroy would end them: the last test's app
        // is let go here instead.
        try {
            com.obvovel.gcs.Utils.OnDestroy();
        } catch (AssertionError notStarted) {
        }
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        GraphRequest.GRAPH.clear();
        Game.RECEIVED.clear();
        Localytics.RECORDED.clear();
        DevToDev.RECORDED.clear();
        Tune.RECORDED.clear();
        AppEventsLogger.PURCHASES.clear();
        GameRequestDialog.SENT.clear();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.Secure.putString(resolver, "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the game received " + Game.RECEIVED);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game has received the call, given as the start of its recorded line. */
    public static void awaitGame(final String call) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return received(call);
            }
        });
    }

    public static boolean received(String call) {
        synchronized (Game.RECEIVED) {
            for (String line : Game.RECEIVED) {
                if (line.startsWith(call)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the app's threads finish what they have begun, then runs the main looper. */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
