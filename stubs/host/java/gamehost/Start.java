// The start example: does the game's part and no more. It launches MainActivity under Robolectric, then sends
// each line of the input file named by -Dinput: "name<TAB>param" goes to sendNativeBridgeMessage, "?name" to
// obtainValue. After each line it runs the main looper and prints the answer, what the game received, and what
// the line led to outside the game: the SDK stand-ins' records, the activities started, the notifications shown
// and the number of alarms pending.
// The device gets an id, and the local Facebook graph and Play catalogue a sample user, friend and product first.
package gamehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.devtodev.core.DevToDev;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.localytics.android.Localytics;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Set<Notification> shown = new HashSet<>();
    private int alarms = 0;

    @Test
    public void run() throws Exception {
        GraphRequest.GRAPH.put("/me", new JSONObject("{\"id\":\"100\",\"name\":\"Ann Baker\",\"gender\":\"female\"}"));
        GraphRequest.GRAPH.put("/me/friends", new JSONObject("{\"data\":[{\"id\":\"200\",\"name\":\"Bob Cook\",\"gender\":\"male\"}]}"));
        GraphRequest.GRAPH.put("/me/apprequests", new JSONObject("{\"data\":[]}"));
        PlayStore.CATALOGUE.add(new SkuDetails("{\"productId\":\"coins_small\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        print("start", "");
        printOutside(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String answer;
            if (line.startsWith("?")) {
                answer = activity.obtainValue(line.substring(1));
            } else {
                String[] parts = line.split("\t", 2);
                // A line without a tab sends an empty parameter, and the split limit of 2 keeps
                // any later tabs inside the parameter.
                answer = activity.sendNativeBridgeMessage(parts[0], parts.length > 1 ? parts[1] : "");
            }
            Host.settle();
            print(line, answer);
            printOutside(activity);
        }
    }

    private void printOutside(MainActivity activity) {
        for (String record : drain(Localytics.RECORDED)) {
            System.out.println("  localytics: " + record);
        }
        for (String record : drain(DevToDev.RECORDED)) {
            System.out.println("  devtodev: " + record);
        }
        for (String purchase : drain(AppEventsLogger.PURCHASES)) {
            System.out.println("  facebook app event: purchase " + purchase);
        }
        for (GameRequestContent request : drain(GameRequestDialog.SENT)) {
            System.out.println("  facebook game request to: " + request.getRecipients());
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started.getAction() + " " + started.getDataString());
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // The manager lists every notification still posted, so shown holds those already
            // printed and only new ones are printed.
            if (shown.add(notification)) {
                System.out.println("  notification shown: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
            }
        }
        int pending = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
        // Only a change in the pending count is printed, so nothing appears until an alarm is
        // first scheduled.
        if (pending != alarms) {
            alarms = pending;
            System.out.println("  alarms pending: " + pending);
        }
    }

    private static <T> List<T> drain(List<T> records) {
        // Copying and clearing under the list's own lock keeps an entry added between the two
        // steps from being lost.
        synchronized (records) {
            List<T> drained = new ArrayList<>(records);
            records.clear();
            return drained;
        }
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
