/*
 * Runs the advertising modules end to end against a local GameServer, which serves files from a
 * temporary folder and records each request it receives. Each test writes campaign.json and builds
 * a module over a fresh Communicator that shares the parameters map filled in start. It waits for
 * the first request to reach the server, then calls AdSystem.ExecuteCallbacks until the listeners
 * have written the expected line into heard. refresh starts another round by pausing and resuming
 * the AdSystem, so tests rewrite the campaign between rounds to change what the module receives.
 * Views are then found by walking the AdSystem root view.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tune.Tune;

import gamehost.Host;
import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AdModulesTest {
    /**
     * The server's document root, so any file written here, such as campaign.json or an ad
     * package, is what the server answers with.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private Activity activity;
    /**
     * Keyed by Parameters.EKey ints; start sets the communicator keys, and each test adds its
     * module's keys before building that module.
     */
    private final Map<Integer, Object> parameters = new HashMap<>();
    /**
     * Synchronized because Host.await polls it while listeners append to it; each event is stored
     * as one line of text so whole sequences can be compared with assertEquals.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Writes video events as verb plus provider, and rewards also carry type and amount, for
     * example "reward ADMOB coins 1".
     */
    private final Video.IVideo videoListener = new Video.IVideo() {
        public void OnVideoLoad(Parameters.EProviders from) { heard.add("load " + from); }
        public void OnVideoOpen(Parameters.EProviders from) { heard.add("open " + from); }
        public void OnVideoClose(Parameters.EProviders from) { heard.add("close " + from); }
        public void OnVideoReward(Parameters.EProviders from, String type, int amount) { heard.add("reward " + from + " " + type + " " + amount); }
    };

    /**
     * Every interstitial callback is written down, and the Custom variants carry a Custom prefix
     * so events from the default ad and the custom package can be told apart in one list.
     */
    private final ObvovelInterstitial.IObvovelInterstitial interstitialListener = new ObvovelInterstitial.IObvovelInterstitial() {
        public void OnObvovelInterstitialShow() { heard.add("Show"); }
        public void OnObvovelInterstitialCustomShow() { heard.add("CustomShow"); }
        public void OnObvovelInterstitialClose(ObvovelInterstitial.EButton button) { heard.add("Close " + button); }
        public void OnObvovelInterstitialCustomClose(ObvovelInterstitial.EButton button) { heard.add("CustomClose " + button); }
        public void OnObvovelInterstitialReloaded() { heard.add("Reloaded"); }
        public void OnObvovelInterstitialCustomReloaded() { heard.add("CustomReloaded"); }
        public void OnObvovelInterstitialRemoved(ObvovelInterstitial.ERemoveReason reason) { heard.add("Removed " + reason); }
        public void OnObvovelInterstitialCustomRemoved(ObvovelInterstitial.ERemoveReason reason) { heard.add("CustomRemoved " + reason); }
        public void OnObvovelInterstitialButtonWithError(ObvovelInterstitial.EButton button, ObvovelInterstitial.EInterstitialError error) { heard.add("ButtonWithError " + button + " " + error); }
        public void OnObvovelInterstitialCustomButtonWithError(ObvovelInterstitial.EButton button, ObvovelInterstitial.EInterstitialError error) { heard.add("CustomButtonWithError " + button + " " + error); }
    };

    /** The billing service of the Play Store app, as Tune reaches it by reflection. */
    public static class BillingService {
        /**
         * Answers any query with the same single product, priced at 990000 micros; the purchase
         * test expects it measured as 0.99 USD, that is 990000 divided by 1000000.
         */
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle details = new Bundle();
            details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                    "{\"productId\":\"coins_small\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}")));
            return details;
        }
    }

    @Before
    public void start() throws Exception {
        server = new GameServer(folder.getRoot(), "secret");
        activity = Host.start().get();
        // Cleared so that state saved in the activity's preferences by an earlier test is not read
        // back in this one.
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        // The secret must match the one the server was built with, or the answer fails validation
        // and no module gets its section.
        parameters.put(Parameters.EKey.COMMUNICATOR_ADDRESSES, server.url("refresh"));
        parameters.put(Parameters.EKey.COMMUNICATOR_SHARED_SECRET, "secret");
        parameters.put(Parameters.EKey.OBVOVEL_INTERSTITIAL_LANGUAGES, "en,de");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void campaign(String json) throws Exception {
        // Overwrites any earlier campaign, so the next answer from the server carries exactly this
        // JSON.
        Files.write(new File(folder.getRoot(), "campaign.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void firstRefresh() throws Exception {
        // Ends as soon as any request has arrived, not when the answer has been handled, so
        // callers follow it with awaitHeard.
        Host.await(() -> !server.requests.isEmpty());
    }

    private void refresh() throws Exception {
        // The count is taken first so the wait ends on the new request rather than on one already
        // recorded; pausing and then resuming is what starts the new round.
        final int before = server.requests.size();
        AdSystem.GetInstance().OnPause();
        AdSystem.GetInstance().OnResume();
        Host.await(() -> server.requests.size() > before);
    }

    /** Runs the game's callbacks until the listener has heard the line. */
    private void awaitHeard(final String line) throws Exception {
        Host.await(() -> {
            // Module events stay queued until the game runs them, so this poll must run them
            // itself or the listener would never hear anything.
            AdSystem.GetInstance().ExecuteCallbacks();
            return heard.contains(line);
        });
    }

    /**
     * Arguments alternate entry name and text content, so ("ad.json", json) writes one entry; an
     * odd count runs past the end of the array at i + 1.
     */
    private static void zip(File zip, String... namesAndContents) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /**
     * Depth-first and parent before children, so matches come back in layout order, which the
     * tests rely on when they pick buttons by index; a matching ViewGroup is still searched below.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    @Test
    public void advertisersBuildTuneWhoseParametersTravelInTheFirstRefreshAndWhichMeasuresPurchases() throws Exception {
        parameters.put(Parameters.EKey.TUNE_ADVERTISER_ID, "adv-1");
        parameters.put(Parameters.EKey.TUNE_CONVERSION_KEY, "key-1");
        parameters.put(Parameters.EKey.TUNE_AUTOMATIC_PURCHASE_MEASUREMENT, 1);
        Advertisers advertisers = new Advertisers(new Communicator(null, parameters), parameters);
        // Waits until Tune has seen the activity resume, then expects exactly one init carrying
        // the advertiser ID and conversion key, with null as its third value.
        Host.await(() -> Tune.RECORDED.contains("onActivityResumed"));
        assertEquals(1, Collections.frequency(Tune.RECORDED, "init adv-1 key-1 null"));
        firstRefresh();
        String query = server.requests.get(0);
        // Tune's parameters travel under the Advertiser section of the first query and, as the
        // next assertion shows, are left out of later rounds.
        assertTrue(query, query.contains("\"Advertiser\":{\"providers\":{\"Tune\":{\"Advertiser ID\":\"adv-1\",\"Conversion Key\":\"key-1\""));
        refresh();
        assertFalse(server.requests.get(1).contains("Advertiser ID"));

        // The measured event joins the price from getSkuDetails with the purchase data JSON;
        // RESPONSE_CODE 0 and RESULT_OK mark the purchase as completed.
        AdSystem.GetInstance().SetInAppBillingService(new BillingService());
        Intent purchase = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":\"com.obvovel.bakeacake\",\"productId\":\"coins_small\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, purchase);
        assertTrue(Tune.RECORDED.toString(), Tune.RECORDED.contains(
                "measureEvent purchase 0.99 USD {\"packageName\":\"com.obvovel.bakeacake\",\"productId\":\"coins_small\"}"));
        // The activity start must have reached Tune exactly once by this point.
        assertEquals(1, Collections.frequency(Tune.RECORDED, "onActivityStarted"));
        advertisers.Release();

        // With the conversion key removed, building Advertisers again must record no Tune call at
        // all, not even init.
        Host.start();
        Tune.RECORDED.clear();
        parameters.remove(Parameters.EKey.TUNE_CONVERSION_KEY);
        new Advertisers(new Communicator(null, parameters), parameters);
        assertEquals(new ArrayList<String>(), Tune.RECORDED);
    }

    @Test
    public void videoLoadsTheListedProviderAndPlaysIt() throws Exception {
        // vungle comes first in the list, yet every expected event names ADMOB, the only provider
        // given an ad unit in this test.
        campaign("{\"Video\":{\"Video\":\"vungle,admob\"}}");
        parameters.put(Parameters.EKey.ADMOB_VIDEO_AD_UNIT, "unit-1");
        Video video = new Video(new Communicator(null, parameters), videoListener, parameters);
        // Nothing can be shown before the first refresh has loaded an ad.
        assertFalse(video.IsAvailable());
        firstRefresh();
        awaitHeard("load ADMOB");
        assertTrue(video.IsAvailable());
        video.Show();
        awaitHeard("close ADMOB");
        // The full sequence for one show; the reward's type and amount are not set anywhere in
        // this test.
        assertEquals(Arrays.asList("load ADMOB", "open ADMOB", "reward ADMOB coins 1", "close ADMOB"), heard);
        assertTrue(server.requests.get(0).contains("\"Video\":{\"providers\":{\"AdMob\":{\"Ad Unit\":\"unit-1\"}}}"));
    }

    @Test
    public void theDefaultInterstitialShowsItsAdAndAnswersItsButtons() throws Exception {
        // Puts a real PNG in the served folder so FeatureImage points at an image the server can
        // return.
        Files.copy(Paths.get("src/main/res/drawable/notification_icon.png"), new File(folder.getRoot(), "pie.png").toPath());
        campaign("{\"ObvovelInterstitial\":{\"FeatureID\":5,\"FeatureText\":\"Try Pie Shop\",\"FeatureLink\":\"market://details?id=pie\","
                + "\"FeatureImage\":\"" + server.url("pie.png") + "\",\"FeatureReward\":10,\"FeatureRewardType\":1}}");
        ObvovelInterstitial interstitial = new ObvovelInterstitial(new Communicator(null, parameters), interstitialListener, parameters);
        firstRefresh();
        awaitHeard("Reloaded");
        // Matches FeatureReward 10 from the campaign.
        assertEquals(10, interstitial.GetInstallRewardCount());
        RelativeLayout root = AdSystem.GetInstance().GetRootView();
        assertTrue(interstitial.Show());
        awaitHeard("Show");
        List<Button> buttons = views(root, Button.class, new ArrayList<Button>());
        // Walk order puts Install first and No Thanks second, which is why index 0 is clicked for
        // install further down.
        assertEquals(Arrays.asList("Install", "No Thanks"), Arrays.asList(buttons.get(0).getText().toString(), buttons.get(1).getText().toString()));
        assertTrue(views(root, TextView.class, new ArrayList<TextView>()).stream().anyMatch(t -> "Try Pie Shop".contentEquals(t.getText())));

        buttons.get(1).performClick();
        awaitHeard("Close CLOSE");
        // Closing takes the ad's views out of the root, so no buttons are left.
        assertEquals(0, views(root, Button.class, new ArrayList<Button>()).size());
        assertTrue(interstitial.Show());
        // Hiding from code closes the ad with NONE as the button.
        interstitial.Hide();
        awaitHeard("Close NONE");
        assertEquals(0, views(root, Button.class, new ArrayList<Button>()).size());

        assertTrue(interstitial.Show());
        awaitHeard("Show");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, Install reports NO_INTERNET_CONNECTION and the ad stays up; the
        // saved network is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        views(root, Button.class, new ArrayList<Button>()).get(0).performClick();
        awaitHeard("ButtonWithError INSTALL NO_INTERNET_CONNECTION");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, Install closes the ad with INSTALL, removes it as USED and starts
        // an activity whose data is the FeatureLink.
        views(root, Button.class, new ArrayList<Button>()).get(0).performClick();
        awaitHeard("Removed USED");
        assertTrue(heard.contains("Close INSTALL"));
        assertEquals("market://details?id=pie", shadowOf(activity).getNextStartedActivity().getDataString());

        // A new feature with no reward fields replaces the used one on the next refresh.
        campaign("{\"ObvovelInterstitial\":{\"FeatureID\":6,\"FeatureText\":\"Try Tart\",\"FeatureLink\":\"market://details?id=tart\","
                + "\"FeatureImage\":\"" + server.url("pie.png") + "\"}}");
        heard.clear();
        refresh();
        awaitHeard("Reloaded");
        // With activity checks on, starting the feature link finds no activity to handle it, yet
        // Install must still end with Close INSTALL.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(interstitial.Show());
        awaitHeard("Show");
        views(root, Button.class, new ArrayList<Button>()).get(0).performClick();
        awaitHeard("Close INSTALL");
        shadowOf(activity.getApplication()).checkActivities(false);
        // FeatureID 0 must remove the loaded ad as EXPIRED, after which Show returns false.
        campaign("{\"ObvovelInterstitial\":{\"FeatureID\":0}}");
        refresh();
        awaitHeard("Removed EXPIRED");
        assertFalse(interstitial.Show());
    }

    private static String sprite(String x, String y) {
        // x and y are pasted in as raw text, so they must be JSON numbers; sprite("0.8", "0")
        // gives a 0.2 by 0.2 box at 0.8, 0 with only R and A set in its color.
        return "{\"Type\":\"Sprite\",\"X\":" + x + ",\"Y\":" + y + ",\"Width\":0.2,\"Height\":0.2,\"Color\":{\"R\":200,\"A\":255}}";
    }

    @Test
    public void theCustomInterstitialLoadsItsLocalizedPackageShowsAndCloses() throws Exception {
        // Positions and sizes are fractions such as 0.8; the three buttons come in the order
        // Close, Install, Link, which is the order the view walk returns them.
        String adJson = "{\"Localizations\":[\"en\",\"de\"],\"LocalizationFiles\":[\"de\"],"
                + "\"Dictionary\":{\"en\":{\"title\":\"Bake now\"},\"de\":{\"title\":\"Jetzt backen\"}},\"Elements\":["
                + "{\"Type\":\"Sprite\",\"X\":0,\"Y\":0,\"Width\":1,\"Height\":1,\"Color\":{\"R\":250,\"G\":230,\"B\":200,\"A\":255}},"
                + "{\"Type\":\"Text\",\"X\":0.1,\"Y\":0.1,\"Width\":0.8,\"Height\":0.2,\"Size\":0.05,\"Value\":\"title\","
                + "\"Color\":{\"R\":60,\"G\":30,\"B\":10,\"A\":255},\"Font\":{\"File\":\"none.ttf\"},\"AlignX\":\"Center\",\"AlignY\":\"Center\"},"
                + "{\"Type\":\"Button\",\"Command\":\"Close\",\"HitBox\":{\"X\":0.8,\"Y\":0,\"Width\":0.2,\"Height\":0.2},"
                + "\"Idle\":" + sprite("0.8", "0") + "},"
                + "{\"Type\":\"Button\",\"Command\":\"Install\",\"HitBox\":{\"X\":0.1,\"Y\":0.7,\"Width\":0.4,\"Height\":0.2},"
                + "\"Idle\":" + sprite("0.1", "0.7") + ",\"Click\":" + sprite("0.1", "0.7") + "},"
                + "{\"Type\":\"Button\",\"Command\":\"Link\",\"Url\":\"https://bakeacake.example\",\"HitBox\":{\"X\":0.5,\"Y\":0.7,\"Width\":0.4,\"Height\":0.2},"
                + "\"Idle\":" + sprite("0.5", "0.7") + ",\"Click\":" + sprite("0.5", "0.7") + "}]}";
        new File(folder.getRoot(), "ads").mkdirs();
        // The same ad.json goes into a base package and a _de package, so the test can tell which
        // one was fetched from the request log.
        zip(new File(folder.getRoot(), "ads/cake.zip"), "ad.json", adJson);
        zip(new File(folder.getRoot(), "ads/cake_de.zip"), "ad.json", adJson);
        campaign("{\"ObvovelInterstitial\":{\"AdPkg\":\"" + server.url("ads/cake.zip") + "\",\"AdPkgMD5\":\"abc123\",\"FeatureLink\":\"market://details?id=cake\"}}");
        Communicator communicator = new Communicator(null, parameters);
        ObvovelInterstitial interstitial = new ObvovelInterstitial(communicator, interstitialListener, parameters);
        // Language is set before the first refresh arrives, and the request log must then show
        // cake_de.zip, the campaign's cake.zip with _de before the extension.
        communicator.SetLanguage("de");
        firstRefresh();
        awaitHeard("CustomReloaded");
        assertTrue(server.requests.contains("GET /ads/cake_de.zip"));

        assertTrue(interstitial.ShowCustom());
        awaitHeard("CustomShow");
        RelativeLayout root = AdSystem.GetInstance().GetRootView();
        // The title key resolves through the German dictionary.
        assertTrue(views(root, TextView.class, new ArrayList<TextView>()).stream().anyMatch(t -> "Jetzt backen".contentEquals(t.getText())));
        List<Button> buttons = views(root, Button.class, new ArrayList<Button>());
        assertEquals(3, buttons.size());
        // Index 0 is the Close button.
        buttons.get(0).performClick();
        awaitHeard("CustomClose CLOSE");

        heard.clear();
        communicator.SetLanguage("en");
        awaitHeard("CustomReloaded");
        // Switching language removes the default ad as well as the custom one, both with
        // LANGUAGE_CHANGED, before the custom package is loaded again, in exactly this order.
        assertEquals(Arrays.asList("Removed LANGUAGE_CHANGED", "CustomRemoved LANGUAGE_CHANGED", "CustomReloaded"), heard);
        assertTrue(interstitial.ShowCustom());
        awaitHeard("CustomShow");
        assertTrue(views(root, TextView.class, new ArrayList<TextView>()).stream().anyMatch(t -> "Bake now".contentEquals(t.getText())));
        // Index 2 is the Link button, which closes with LINK and opens its Url.
        views(root, Button.class, new ArrayList<Button>()).get(2).performClick();
        awaitHeard("CustomClose LINK");
        assertEquals("https://bakeacake.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // gone.zip was never written to the folder, so the package cannot be fetched and the
        // custom ad must be removed with LOAD_FAILED.
        campaign("{\"ObvovelInterstitial\":{\"AdPkg\":\"" + server.url("ads/gone.zip") + "\",\"AdPkgMD5\":\"def456\",\"FeatureLink\":\"market://details?id=gone\"}}");
        refresh();
        awaitHeard("CustomRemoved LOAD_FAILED");
    }
}
