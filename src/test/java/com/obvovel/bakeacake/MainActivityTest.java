/*
 * Robolectric tests of MainActivity's bridge: messages go in through sendNativeBridgeMessage, with
 * JSON parameters prefixed "~~json~~", and values come out through obtainValue. Outcomes are
 * checked in Game.RECEIVED and in the lists that the analytics, Facebook, billing and Android
 * shadows record. Before each test one product is put in PlayStore.CATALOGUE and the activity is
 * started, so the store already knows it. After each test TestPlayStore.restore undoes any
 * install. Many handlers post their work to the main looper, which is why the tests call idle()
 * before asserting.
 */
package com.obvovel.bakeacake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.TestPlayStore;
import com.devtodev.core.DevToDev;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.GameRequestDialog;
import com.localytics.android.Localytics;

import gamehost.Game;
import gamehost.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The catalogue is static, so it is cleared before the single coins_small product is added
        // again.
        PlayStore.CATALOGUE.clear();
        PlayStore.CATALOGUE.add(new SkuDetails("{\"productId\":\"coins_small\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        // The idle runs the work the activity posted while starting, such as the store setup,
        // before any test reads store values.
        activity = Host.start().get();
        idle();
    }

    @After
    public void restoreStore() {
        // A store set up by TestPlayStore.install would otherwise carry over, and later tests
        // expect the default store that answers purchases as user-cancelled.
        TestPlayStore.restore();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String name, String json) {
        // The prefix marks the parameter as JSON; a parameter without it is ignored.
        activity.sendNativeBridgeMessage(name, "~~json~~" + json);
        idle();
    }

    private static boolean received(String call) {
        return Game.RECEIVED.contains(call);
    }

    @Test
    public void startsFullScreenHandsTheGameTheAdSystemAndInitBfgReachesTheStandIns() {
        assertFalse(activity.getActionBar().isShowing());
        // Fullscreen shows as the FLAG_FULLSCREEN bit in the window attributes, next to the hidden
        // action bar.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(Game.RECEIVED.toString(), received("registerObvovelAdSystem(AdSystem)"));
        assertEquals(activity, Game.adSystem().GetActivity());
        assertNotNull(Game.adSystem().GetRootView().getParent());
        // initBfg gives DevToDev the same identifier that obtainValue("deviceId") returns.
        activity.sendNativeBridgeMessage("initBfg", "");
        assertTrue(DevToDev.RECORDED.contains("setUserId a1b2c3d4e5f60718"));
    }

    @Test
    public void analyticsMessagesReachTheirSdksAndAParamWithoutJsonIsIgnored() {
        send("localytics::tagEvent", "{\"eventName\":\"bake\",\"cake\":\"lemon\"}");
        send("localytics::tagEvent", "{\"eventName\":\"buy\",\"customerValueIncrease\":\"99\"}");
        send("localytics::setValue", "{\"profileAttribute\":\"level\",\"value\":\"4\"}");
        send("localytics::incrementValueBy", "{\"profileAttribute\":\"cakes\",\"value\":2}");
        send("localytics::setCustomerId", "{\"customerId\":\"c7\"}");
        // This call has no "~~json~~" prefix, so Localytics records nothing for it and the list
        // ends at setCustomerId.
        activity.sendNativeBridgeMessage("localytics::tagEvent", "{\"eventName\":\"bake\"}");
        // tagEvent records every parameter, eventName included; customerValueIncrease is also
        // passed on as the trailing value 99, and profile attributes use the APPLICATION scope.
        assertEquals(Arrays.asList("tagEvent bake {cake=lemon, eventName=bake}",
                "tagEvent buy {customerValueIncrease=99, eventName=buy} 99",
                "setProfileAttribute level 4 APPLICATION", "incrementProfileAttribute cakes 2 APPLICATION", "setCustomerId c7"),
                Localytics.RECORDED);

        // Firebase messages are sent but not asserted on; they must not add entries to the
        // DevToDev record checked below.
        send("firebase::setUserProperties", "{\"tier\":\"gold\"}");
        send("firebase::logEvent", "{\"eventName\":\"levelStart\",\"level\":\"5\"}");

        send("devtodev::customEvent", "{\"eventName\":\"bake\",\"cake\":\"lemon\"}");
        send("devtodev::setUserDataWithKey", "{\"key\":\"age\",\"value\":\"30\"}");
        send("devtodev::setCurrentLevel", "{\"level\":\"6\"}");
        send("devtodev::levelUp", "{\"level\":\"7\",\"coins\":\"10\",\"rubies\":\"2\"}");
        send("devtodev::tutorial", "{\"tutorialStep\":\"3\"}");
        send("devtodev::startProgressionEvent", "{\"locationName\":\"kitchen\"}");
        send("devtodev::endProgressionEvent", "{\"locationName\":\"kitchen\",\"params\":{\"earned\":{\"coins\":\"5\"},\"spent\":{\"rubies\":\"1\"},\"isSuccess\":true}}");
        // The first DevToDev entry was not made by these seven messages, so entries 1 to 7 are
        // compared. A progression start without params gives empty earned and spent maps and
        // success false, and the numeric strings in params come out as doubles such as 5.0.
        assertEquals(Arrays.asList("customEvent bake {cake=lemon, eventName=bake}", "setUserData age 30", "setCurrentLevel 6",
                "levelUp 7 {coins=10, rubies=2}", "tutorialCompleted 3", "startProgressionEvent kitchen earned={} spent={} success=false",
                "endProgressionEvent kitchen earned={coins=5.0} spent={rubies=1.0} success=true"),
                DevToDev.RECORDED.subList(1, 8));
    }

    @Test
    public void facebookSignsInListsFriendsInvitesSharesAndHandlesRequests() throws Exception {
        // GraphRequest.GRAPH maps Graph paths to canned answers; the test reads it again later to
        // see what accepting a request deletes.
        GraphRequest.GRAPH.put("/me", new JSONObject("{\"id\":\"100\",\"name\":\"Ann\",\"gender\":\"female\"}"));
        GraphRequest.GRAPH.put("/me/friends", new JSONObject("{\"data\":[{\"id\":\"200\",\"name\":\"Bob\",\"gender\":\"male\","
                + "\"picture\":{\"data\":{\"url\":\"https://pics/bob.png\"}}}]}"));
        GraphRequest.GRAPH.put("/me/apprequests", new JSONObject("{\"data\":[{\"id\":\"r1\",\"data\":\"gift\",\"from\":{\"id\":\"200\"}}]}"));
        GraphRequest.GRAPH.put("/r1", new JSONObject("{\"id\":\"r1\"}"));
        assertEquals("false", activity.obtainValue("isFBLoggedIn"));

        // The looper is idled twice so that work posted during the first pass also runs before the
        // checks.
        activity.sendNativeBridgeMessage("fb::login", "");
        idle();
        idle();
        List<String> received = Game.RECEIVED;
        assertTrue(received.toString(), received("messageReceived(facebookLoggedIn, )"));
        assertTrue(Host.received("messageReceived(fbAccessTokenReceived, "));
        // setPlayerInfo and facebookLoginOperationComplete must come right after
        // facebookUserWasUpdated, in that order.
        int updated = received.indexOf("messageReceived(facebookUserWasUpdated, )");
        assertEquals(Arrays.asList("setPlayerInfo(100, Ann)", "messageReceived(facebookLoginOperationComplete, )"),
                received.subList(updated + 1, updated + 3));
        assertEquals("true", activity.obtainValue("isFBLoggedIn"));
        assertEquals("Ann", activity.obtainValue("fbUserName"));
        assertEquals("100", activity.obtainValue("fbUserId"));
        assertEquals("female", activity.obtainValue("fbUserGender"));
        assertEquals("1", activity.obtainValue("fbFriendsCount"));
        // A friend is returned as a prefixed JSON string with its slashes escaped; an index past
        // the one friend, or an unknown id, answers "".
        String bob = "~~json~~{\"userId\":\"200\",\"userName\":\"Bob\",\"userGender\":\"male\",\"userPix\":\"http:\\/\\/pics\\/bob.png\"}";
        assertEquals(bob, activity.obtainValue("fbFriend:0"));
        assertEquals(bob, activity.obtainValue("fbFriendById:200"));
        assertEquals("", activity.obtainValue("fbFriend:1"));
        assertEquals("", activity.obtainValue("fbFriendById:300"));

        // Without "users" the dialog gets an empty recipient list; with it, the listed ids are
        // passed on.
        send("fb::inviteFriends", "{\"msg\":\"Bake with me\",\"title\":\"Cake\",\"data\":\"d\"}");
        send("fb::inviteFriends", "{\"msg\":\"Bake with me\",\"title\":\"Cake\",\"data\":\"d\",\"users\":[\"200\"]}");
        int sent = GameRequestDialog.SENT.size();
        assertEquals(Arrays.<String>asList(), GameRequestDialog.SENT.get(sent - 2).getRecipients());
        assertEquals(Arrays.asList("200"), GameRequestDialog.SENT.get(sent - 1).getRecipients());

        send("fb::share1", "{\"link\":\"https://bakeacake.example/cake\"}");
        idle();
        assertTrue(Host.received("messageReceived(facebookShareCompleted, "));

        activity.sendNativeBridgeMessage("initBfg", "");
        // initBfg fetches pending app requests and reports each one as id:sender:data.
        Host.awaitGame("messageReceived(fbRequest, r1:200:gift)");

        activity.sendNativeBridgeMessage("fb::acceptRequest", "r1");
        idle();
        // Accepting deletes the request object and removes it from the request list.
        assertFalse(GraphRequest.GRAPH.containsKey("/r1"));
        assertEquals(0, GraphRequest.GRAPH.get("/me/apprequests").getJSONArray("data").length());

        activity.sendNativeBridgeMessage("fb::logout", "");
        assertTrue(received("messageReceived(facebookLoggedOut, )"));
        // After logout the login flag and the cached user fields are reset.
        assertEquals("false", activity.obtainValue("isFBLoggedIn"));
        assertEquals("", activity.obtainValue("fbUserName"));
    }

    @Test
    public void theStoreAsItShipsListsPricesAndAnswersPurchasesUnpaid() {
        assertEquals("true", activity.obtainValue("appStoreReady"));
        // The product's price comes out as 0.99, not the "$0.99" string in its details, which
        // matches 990000 micros divided by 1,000,000. An unknown product answers "", "0" and
        // "n/a".
        assertEquals("0.99", activity.obtainValue("appStorePriceStr:coins_small"));
        assertEquals("0.99", activity.obtainValue("appStorePrice:coins_small"));
        assertEquals("USD", activity.obtainValue("appStoreCurrency:coins_small"));
        assertEquals("", activity.obtainValue("appStorePriceStr:coins_huge"));
        assertEquals("0", activity.obtainValue("appStorePrice:coins_huge"));
        assertEquals("n/a", activity.obtainValue("appStoreCurrency:coins_huge"));

        send("purchaseProduct", "{\"name\":\"coins_small\"}");
        // The default store answers as user-cancelled, and a product missing from the catalogue
        // fails when the billing flow is launched.
        assertTrue(received("messageReceived(userActionCancel, n/a:USER_CANCELED:billingResponseUserCanceled)"));
        send("purchaseProduct", "{\"name\":\"coins_huge\"}");
        assertTrue(received("messageReceived(purchaseError, n/a:launchBillingFlow error)"));
    }

    @Test
    public void aPaidPurchaseGoesToTheGameIsConsumedAndRecorded() {
        // With a store that returns OK and an order id of this form, the purchase reaches the
        // game, Facebook and DevToDev.
        TestPlayStore.install(BillingClient.BillingResponse.OK, "GPA.1234-5678-9012-34567");
        send("purchaseProduct", "{\"name\":\"coins_small\"}");
        // The last argument is false for a new purchase and true for a restored one in the next
        // test.
        assertTrue(Game.RECEIVED.toString(), received("sendBuyCommand(coins_small, token-coins_small-0, false)"));
        assertTrue(received("messageReceived(purchaseComplete, coins_small:true:GPA.1234-5678-9012-34567)"));
        assertTrue(Host.received("purchaseMessageReceived(0.99, USD, {\"orderId\":\"GPA.1234-5678-9012-34567\""));
        assertTrue(AppEventsLogger.PURCHASES.contains("0.99 USD"));
        assertTrue(DevToDev.RECORDED.contains("realPayment GPA.1234-5678-9012-34567 0.99 coins_small USD"));
        assertFalse(Host.received("messageReceived(invalidInAppPurchasingTokenFormat"));

        // Consumed: the game asking again finds nothing to consume.
        activity.obvovelConsumePurchase("coins_small", "token-coins_small-0", false);
        idle();
        // The second consume finds nothing left, so purchaseComplete is reported with false.
        assertTrue(received("messageReceived(purchaseComplete, coins_small:false:GPA.1234-5678-9012-34567)"));
    }

    @Test
    public void gameInitializedRestoresAnOwnedPurchase() throws Exception {
        // own makes the store list coins_small as already bought, so gameInitialized finds it and
        // restores it.
        TestPlayStore.install(BillingClient.BillingResponse.OK, "GPA.1234-5678-9012-34567").own("coins_small");
        activity.sendNativeBridgeMessage("gameInitialized", "");
        idle();
        assertTrue(received("sendBuyCommand(coins_small, token-coins_small-0, true)"));
        assertTrue(received("messageReceived(purchaseRestored, coins_small:true:GPA.1234-5678-9012-34567)"));
    }

    @Test
    public void anOrderIdInAnotherFormatIsReportedAndMarksLaterEvents() {
        TestPlayStore.install(BillingClient.BillingResponse.OK, "12999763169054705758.1371079406387615");
        send("purchaseProduct", "{\"name\":\"coins_small\"}");
        // An order id of another form makes the game get invalidInAppPurchasingTokenFormat, and
        // the next Localytics purchase event also sets that profile attribute.
        assertTrue(received("messageReceived(invalidInAppPurchasingTokenFormat, true)"));
        send("localytics::tagEvent", "{\"eventName\":\"buy\",\"customerValueIncrease\":\"99\"}");
        assertEquals(Arrays.asList("tagEvent buy {customerValueIncrease=99, eventName=buy}",
                "setProfileAttribute invalidInAppPurchasingTokenFormat true APPLICATION"),
                Localytics.RECORDED);
    }

    @Test
    public void theStoresErrorCodesGiveThePurchaseErrorTexts() {
        int[] codes = { BillingClient.BillingResponse.BILLING_UNAVAILABLE, BillingClient.BillingResponse.DEVELOPER_ERROR,
                BillingClient.BillingResponse.ERROR, BillingClient.BillingResponse.ITEM_ALREADY_OWNED,
                BillingClient.BillingResponse.ITEM_NOT_OWNED, BillingClient.BillingResponse.ITEM_UNAVAILABLE,
                BillingClient.BillingResponse.SERVICE_UNAVAILABLE, BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED };
        // Each pass installs a store that fails with one code, so the last eight calls in the list
        // belong to the eight purchases in order.
        for (int code : codes) {
            TestPlayStore.install(code, "");
            send("purchaseProduct", "{\"name\":\"coins_small\"}");
        }
        List<String> received = Game.RECEIVED.subList(Game.RECEIVED.size() - codes.length, Game.RECEIVED.size());
        // These texts must match exactly; FEATURE_NOT_SUPPORTED has no text of its own and falls
        // through to "Unrecognized error".
        assertEquals(Arrays.asList("messageReceived(purchaseError, n/a:BILLING_UNAVAILABLE:billingResponseBillingUnavailable)",
                "messageReceived(purchaseError, n/a:DEVELOPER_ERROR:billingResponseDeveloperError)",
                "messageReceived(purchaseError, n/a:ERROR:billingResponseError)",
                "messageReceived(purchaseError, n/a:ITEM_ALREADY_OWNED:billingResponseItemAlreadyOwned)",
                "messageReceived(purchaseError, n/a:ITEM_NOT_OWNED:billingResponseItemNowOwned)",
                "messageReceived(purchaseError, n/a:ITEM_UNAVAILABLE:billingResponseItemUnavailable)",
                "messageReceived(purchaseError, n/a:SERVICE_UNAVAILABLE:billingResponseServiceUnavailable)",
                "messageReceived(purchaseError, n/a:Unrecognized error)"), received);
    }

    @Test
    public void localNotificationsAreScheduledCancelledAndTheirTapReachesTheGame() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE));
        // fireDate is in seconds and the alarm uses milliseconds: 2000000000 becomes
        // 2000000000000.
        send("scheduleNotification", "{\"fireDate\":\"2000000000\",\"alertBody\":\"Your cake is ready\",\"eventName\":\"cakeReady\"}");
        send("scheduleNotification", "{\"fireDate\":\"2000000100\",\"alertBody\":\"Later\",\"eventName\":\"later\"}");
        send("scheduleNotification", "{\"fireDate\":\"2000000200\",\"alertBody\":\"Latest\",\"eventName\":\"latest\"}");
        assertEquals(3, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(2000000000000L, alarm.getTriggerAtMs());
        // Cancelling matches on fireDate, so only the middle alarm goes and the other two stay.
        send("cancelNotification", "{\"fireDate\":\"2000000100\"}");
        assertEquals(Arrays.asList(2000000000000L, 2000000200000L),
                alarms.getScheduledAlarms().stream().map(a -> a.getTriggerAtMs()).sorted().collect(Collectors.toList()));
        activity.sendNativeBridgeMessage("cancelAllNotifications", "");
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The alarm read before cancelling still holds its PendingIntent to AlarmReceiver; sending
        // it posts the notification with the alert body.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        idle();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Your cake is ready", shadowOf(notification).getContentText());
        assertEquals("true", activity.obtainValue("isNotificationEnabled"));

        // Handing the tap intent to the activity and then checking push actions gives the game
        // (eventName, default) and clears the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        activity.onNewIntent(tap);
        com.obvovel.gcs.Utils.CheckPushNotificationActions();
        idle();
        assertTrue(Game.RECEIVED.toString(), received("gcs.OnPushNotificationAction(cakeReady, default)"));
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());

        // isNotificationEnabled follows the notification manager's enabled setting.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertEquals("false", activity.obtainValue("isNotificationEnabled"));
    }

    @Test
    public void rewardedVideoLoadsPlaysAndFailsWithoutNetwork() {
        activity.sendNativeBridgeMessage("fyber::loadRewardedVideo", "");
        idle();
        assertTrue(received("messageReceived(fyberDidReceiveVideo, )"));
        activity.sendNativeBridgeMessage("fyber::playRewardedVideo", "");
        idle();
        assertTrue(received("messageReceived(fyberDidDismissVideo, engaged)"));

        // With no active network the next load fails, and isNetEnabled reports false.
        shadowOf((ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendNativeBridgeMessage("fyber::loadRewardedVideo", "");
        idle();
        assertTrue(received("messageReceived(fyberDidFailToReceiveVideo, )"));
        assertEquals("false", activity.obtainValue("isNetEnabled"));
    }

    @Test
    public void deviceValuesAnswerAndAnUnknownNameAnswersEmpty() {
        assertEquals("en", activity.obtainValue("deviceLang"));
        assertEquals("US", activity.obtainValue("deviceRegion"));
        assertEquals(android.os.Build.MODEL, activity.obtainValue("deviceName"));
        assertEquals(android.os.Build.MODEL, activity.obtainValue("deviceNameCode"));
        // This is the same identifier that initBfg passed to DevToDev.
        assertEquals("a1b2c3d4e5f60718", activity.obtainValue("deviceId"));
        assertEquals("true", activity.obtainValue("isNetEnabled"));
        assertEquals("false", activity.obtainValue("jbTest"));
        // A build tag list that contains test-keys turns jbTest true.
        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals("true", activity.obtainValue("jbTest"));
        assertEquals("false", activity.obtainValue("hasTopNotch"));
        assertEquals("false", activity.obtainValue("ds::checkInstalledDSCards"));
        assertEquals("", activity.obtainValue("noSuchValue"));
    }

    @Test
    public void linksOpenTheUrlAndTheStorePage() throws Exception {
        activity.sendNativeBridgeMessage("openUrl", "https://bakeacake.example/news");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://bakeacake.example/news"), opened.getData());
        activity.sendNativeBridgeMessage("Apple::openRateApp", "");
        assertEquals(Uri.parse("market://details?id=com.obvovel.bakeacake"), shadowOf(activity).getNextStartedActivity().getData());

        // Without a store app the https page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obvovel.bakeacake"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        activity.sendNativeBridgeMessage("Apple::openAppStore", "");
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // The store page cannot be reached: the only proxy is a closed port on this machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            // The version fetch cannot connect through the proxy and reports the failure; the
            // finally block clears the proxy so later tests are not affected.
            activity.sendNativeBridgeMessage("getAppVersionAsync", "");
            Host.awaitGame("messageReceived(appStoreVersionAsyncFailed, )");
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void aConnectivityChangeTellsTheGameTheOnlineState() {
        // Each connectivity broadcast sends the game the current online state, true with a network
        // and false after it is removed.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(Game.RECEIVED.toString(), received("messageReceived(netStatusChanged, true)"));
        shadowOf((ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(received("messageReceived(netStatusChanged, false)"));
    }
}
