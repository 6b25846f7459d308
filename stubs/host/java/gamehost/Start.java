// The start example: does the game's part and no more. It launches MainActivity under Robolectric, then sends
// each line of the input file named by -Dinput: "name<TAB>param" goes to sendNativeBridgeMessage, "?name" to
// obtainValue. After each line it runs the main looper and prints the answer and what the game received.
// The device gets an id, and the local Facebook graph and Play catalogue a sample user, friend and product first.
package gamehost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.facebook.GraphRequest;
import com.obvovel.bakeacake.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        GraphRequest.GRAPH.put("/me", new JSONObject("{\"id\":\"100\",\"name\":\"Ann Baker\",\"gender\":\"female\"}"));
        GraphRequest.GRAPH.put("/me/friends", new JSONObject("{\"data\":[{\"id\":\"200\",\"name\":\"Bob Cook\",\"gender\":\"male\"}]}"));
        GraphRequest.GRAPH.put("/me/apprequests", new JSONObject("{\"data\":[]}"));
        PlayStore.CATALOGUE.add(new SkuDetails("{\"productId\":\"coins_small\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        print("start", "");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String answer;
            if (line.startsWith("?")) {
                answer = activity.obtainValue(line.substring(1));
            } else {
                String[] parts = line.split("\t", 2);
                answer = activity.sendNativeBridgeMessage(parts[0], parts.length > 1 ? parts[1] : "");
            }
            idle();
            print(line, answer);
        }
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line, String answer) {
        System.out.println("> " + line);
        System.out.println("  answer: \"" + answer + "\"");
        synchronized (Game.RECEIVED) {
            for (String call : Game.RECEIVED) {
                System.out.println("  game received: " + call);
            }
            Game.RECEIVED.clear();
        }
    }
}
