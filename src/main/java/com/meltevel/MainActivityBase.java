/*
 * Hosts a Qt game inside an Android activity and connects it to platform services: ads, Facebook
 * login and social features, Google Play billing, several analytics SDKs and local notification
 * alarms. The game calls sendNativeBridgeMessage to trigger actions and obtainValue to read values
 * synchronously. Asynchronous results travel back as named messages through NativeBridgeCallback,
 * each tagged with getTag(). onCreate must run first, because it creates the ad, analytics,
 * Facebook and billing objects that later calls use. The lifecycle overrides then forward to the
 * ad system and the rewarded-video object, and subclasses supply keys, ids, the SKU list, the
 * alarm receiver class and the ad root view through the abstract methods.
 */
package com.meltevel;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.devtodev.core.data.metrics.aggregated.progression.params.LocationEventParams;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.android.Localytics;
import com.obvovel.adsystem.AdSystem;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.qtproject.qt5.android.bindings.QtActivity;

public abstract class MainActivityBase extends QtActivity {
    /**
     * Product details from the last successful SKU query. This stays null until billing setup
     * succeeds and the query returns OK, so before then every price lookup in obtainValue gives
     * its fallback value and the consume handler skips its revenue logging.
     */
    private List<SkuDetails> m_skuDetailsList;
    /**
     * Built and connected in initBilling during onCreate. Consume, purchase query and billing flow
     * launch calls all go through this one client.
     */
    private BillingClient m_billingClient;
    /**
     * Log tag, also passed as the first argument of every NativeBridgeCallback message sent from
     * this class.
     */
    protected abstract String getTag();
    /**
     * Set to true only when billing setup reports OK, and never reset in this class. The
     * appStoreReady query in obtainValue reads it.
     */
    private boolean m_billingReady;
    /**
     * Loaded and shown inside runnables posted to the UI thread, and resumed, paused and destroyed
     * together with the activity.
     */
    private RewardedVideoAd m_rewardedVideoAd;
    /**
     * Filled from the /me response after login and read by the fbUserGender query. It stays "n/a"
     * until then. It becomes an empty string when the response has no gender field, because
     * optString returns "" for a missing key.
     */
    private String m_fbUserGender = "n/a";
    private String m_fbUserEmail = "n/a";
    private AppEventsLogger m_fbLogger;
    /**
     * One manager is shared by the login manager, the game request dialog and every share dialog.
     * Their callbacks are delivered through the results that onActivityResult forwards to it.
     */
    private CallbackManager m_fbCallbackManager;
    private GameRequestDialog m_fbRequestDialog;
    private FirebaseAnalytics m_firebaseAnalytics;
    /**
     * The data array of the latest successful /me/friends response. Each success replaces it
     * whole, and the fbFriend queries in obtainValue read it.
     */
    private JSONArray m_jsonFBFriends;
    /**
     * Incremented before each alarm is scheduled, so the first PendingIntent gets request code 1
     * and each later one gets a new code. Distinct codes keep PendingIntent.getBroadcast with
     * FLAG_UPDATE_CURRENT from returning, and overwriting, an earlier alarm's intent with its
     * extras.
     */
    private int m_alarmRequestCode;
    /**
     * Maps a fire time in epoch milliseconds to its PendingIntent so cancelAlarm can find it. A
     * second alarm for the same time replaces the entry, and then only the newer alarm can be
     * reached for cancellation.
     */
    private HashMap<Long, PendingIntent> m_alarmPendingIntents = new HashMap<Long, PendingIntent>();
    protected abstract String getDevToDevAppId();
    protected abstract String getDevToDevSecretKey();
    protected abstract Class<?> getAlarmReceiverClass();
    /**
     * Most recent purchase seen by onPurchasesUpdated or restoreInterrupedPurshases. The consume
     * handler takes the order id, original JSON and signature from here, not from the token it was
     * given.
     */
    private Purchase m_lastPurchase;
    /**
     * Becomes true once any purchase's order id fails the GPA pattern, and never goes back to
     * false. While it is true, Localytics events drop the customer value increase and a profile
     * attribute records the flag.
     */
    private boolean m_invalidInAppPurchasingTokenFormat = false;
    protected abstract String getAdmobAppId();
    protected abstract String getAdmobAdUnitId();
    /**
     * View that the ad system attaches to during onCreate.
     */
    protected abstract RelativeLayout getObvovelAdSystemRootView();
    protected abstract String getFlurryApiKey();

    /**
     * Ignores every theme change request. The window's appearance is set in
     * restoreWindowAttributesAfterQtOnCreate instead.
     */
    @Override
    public void setTheme(int resourceId)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after the base onCreate has built the window, so the fullscreen flags and hidden
        // action bar are set on that window.
        restoreWindowAttributesAfterQtOnCreate();
        // From API 24 (N), CONNECTIVITY_ACTION reaches only receivers registered at runtime, so
        // the receiver is registered in code on those versions. Older versions get no runtime
        // registration here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            final ConnectivityReceiver connectionChangedReceiver = new ConnectivityReceiver();
            final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectionChangedReceiver, intentFilter);
        }
        ObvovelAssistant.onCreate(this);
        // The ad system is created, registered with ObvovelAdSystem, given its root view and
        // started, in that order. The lifecycle overrides below reach it later through
        // AdSystem.GetInstance.
        AdSystem adSystem = AdSystem.CreateAdSystemInstance(this, AdSystem.EMarket.GOOGLE, -1);
        ObvovelAdSystem.registerObvovelAdSystem(adSystem);
        adSystem.SetRootView(getObvovelAdSystemRootView());
        adSystem.OnCreate();
        DevToDev.init(this, getDevToDevAppId(), getDevToDevSecretKey());
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // AdMob is initialised with the app id before the rewarded-video instance is fetched from
        // it.
        MobileAds.initialize(this, getAdmobAppId());
        m_rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener turns AdMob callbacks into bridge messages: loaded, failed to load, and
        // dismissed with an engaged or closed flag. The other callbacks are intentionally empty.
        m_rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
        {
            // Records whether onRewarded fired during the current showing. It is reported when the
            // ad closes and then cleared.
            private boolean m_engaged;

            //Fired when the RewardedVideoAd is closed.
            public void onRewardedVideoAdClosed()
            {
                // Example: the user watches to the end, onRewarded sets the flag, and closing
                // sends "engaged". Closing early sends "closed". Resetting after the message keeps
                // one showing's reward from carrying into the next.
                NativeBridgeCallback.messageReceived(getTag(), "fyberDidDismissVideo", m_engaged ? "engaged" : "closed");
                m_engaged = false;
            }

            //Fired when the reward is displayed on completion of the video.
            public void onRewarded(RewardItem reward)
            {
                m_engaged = true;
            }

            //Fired when the RewardedVideoAd can't load an ad.
            public void onRewardedVideoAdFailedToLoad(int errorCode)
            {
                NativeBridgeCallback.messageReceived(getTag(), "fyberDidFailToReceiveVideo", "");
            }

            //Fired when the ad leaves the application. Triggered when watching the ad, or if the Play Store is opened because of a user click.
            public void onRewardedVideoAdLeftApplication()
            {
            }

            //Fired when the RewardedVideoAd is opened.
            public void onRewardedVideoAdOpened()
            {
            }

            //Fired when the user is reward and allows to close the video
            public void onRewardedVideoCompleted()
            {
            }

            //Fired when the video starts playing on the ad
            public void onRewardedVideoStarted()
            {
            }

            //Fired when the RewardedVideoAd is loaded.
            public void onRewardedVideoAdLoaded()
            {
                NativeBridgeCallback.messageReceived(getTag(), "fyberDidReceiveVideo", "");
            }
        });
        // Flurry keeps a session alive if the app returns within 10000 ms (10 s). It also logs at
        // verbose level and captures uncaught exceptions.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000)
                .withLogLevel(Log.VERBOSE)
                .build(this, getFlurryApiKey());
        // The SDK is initialised only if it is not already, so a second onCreate in the same
        // process does not initialise it again.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(this);
        }
        m_fbCallbackManager = CallbackManager.Factory.create();
        // Every login outcome ends in a facebookLoginOperationComplete message. Success sends it
        // after the /me fetch finishes or fails, while cancel and error send it right away, after
        // their own specific message.
        LoginManager.getInstance().registerCallback(m_fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(getTag(), "FacebookCallback.onSuccess: " + loginResult.toString());
                        NativeBridgeCallback.messageReceived(getTag(), "facebookLoggedIn", "");
                        // The token reaches the game before the profile fetch starts. The friend
                        // list request runs asynchronously alongside that fetch.
                        NativeBridgeCallback.messageReceived(getTag(), "fbAccessTokenReceived", loginResult.getAccessToken().getToken());
                        requestFBFriends();
                        Utility.GraphMeRequestWithCacheCallback requestWithCacheCallback = new Utility.GraphMeRequestWithCacheCallback() {
                            @Override
                            public void onSuccess(JSONObject userInfo)
                            {
                                // optString yields "" for an absent field, so a response without
                                // gender or email overwrites the "n/a" defaults with empty
                                // strings.
                                m_fbUserGender = userInfo.optString("gender");
                                m_fbUserEmail = userInfo.optString("email");
                                Log.d(getTag(), "GraphMeRequestWithCacheCallback.onSuccess: " + userInfo.toString());
                                NativeBridgeCallback.messageReceived(getTag(), "facebookUserWasUpdated", "");
                                // ObvovelAssistant receives the fetched id and name as the
                                // player's identity.
                                ObvovelAssistant.setPlayerInfo(userInfo.optString("id"), userInfo.optString("name"));
                                NativeBridgeCallback.messageReceived(getTag(), "facebookLoginOperationComplete", "");
                            }
                            @Override
                            public void onFailure(FacebookException error)
                            {
                                error.printStackTrace();
                                NativeBridgeCallback.messageReceived(getTag(), "facebookLoginOperationComplete", "");
                            }
                        };
                        // Cached form of the /me request. Exactly one of the two callback branches
                        // above finishes the login sequence.
                        Utility.getGraphMeRequestWithCacheAsync(loginResult.getAccessToken().getToken(), requestWithCacheCallback);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(getTag(), "FacebookCallback.onCancel");
                        NativeBridgeCallback.messageReceived(getTag(), "facebookLoginCancel", "");
                        NativeBridgeCallback.messageReceived(getTag(), "facebookLoginOperationComplete", "");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(getTag(), "FacebookCallback.onError: " + exception.toString());
                        NativeBridgeCallback.messageReceived(getTag(), "facebookLoginError", "");
                        NativeBridgeCallback.messageReceived(getTag(), "facebookLoginOperationComplete", "");
                    }
                });
        // Game request dialog results are only logged; nothing is sent back to the game.
        m_fbRequestDialog = new GameRequestDialog(this);
        m_fbRequestDialog.registerCallback(m_fbCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.d(getTag(), "m_fbRequestDialog.onSuccess: " + result.getRequestId() + " / " + result.getRequestRecipients());
                    }

                    @Override
                    public void onCancel() {
                        Log.d(getTag(), "m_fbRequestDialog.onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(getTag(), "m_fbRequestDialog.onError: " + exception.toString());
                    }
                });
        m_fbLogger = AppEventsLogger.newLogger(this);
        // Billing is set up last. Its connection completes asynchronously, so appStoreReady reads
        // "false" until setup succeeds.
        initBilling();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AdSystem adSystem = AdSystem.GetInstance();
        // The ad system is told after the base activity starts. onStop and onPause below notify it
        // before their base calls, which mirrors this order.
        adSystem.OnStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AdSystem adSystem = AdSystem.GetInstance();
        adSystem.OnActivityResult(requestCode, resultCode, data);
        // Forwarding to the callback manager delivers login, game request and share results to the
        // callbacks registered in onCreate and sendNativeBridgeMessage.
        m_fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        com.obvovel.gcs.Utils.OnNewIntent(intent);
        Localytics.onNewIntent(this, intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AdSystem adSystem = AdSystem.GetInstance();
        adSystem.OnResume();
        // Rewarded video resumes with the activity and is paused again in onPause.
        m_rewardedVideoAd.resume(this);
    }

    @Override
    protected void onStop()
    {
        AdSystem adSystem = AdSystem.GetInstance();
        adSystem.OnStop();
        super.onStop();
    }

    @Override
    public void onPause() {
        AdSystem adSystem = AdSystem.GetInstance();
        adSystem.OnPause();
        m_rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AdSystem adSystem = AdSystem.GetInstance();
        adSystem.OnDestroy();
        m_rewardedVideoAd.destroy(this);
        // Ad resources are released first. System.exit(0) then ends the whole process, so all
        // static and SDK state goes with it.
        System.runFinalizersOnExit(false);
        System.exit(0);
        super.onDestroy();
    }

    /**
     * Dispatches one game command by name. Most commands take a parameter that must be "~~json~~"
     * followed by a JSON object; any other form makes jsonObjectFromParam return null, and the
     * command is silently skipped. When this method returns, the result is always an empty string,
     * and outcomes arrive later as NativeBridgeCallback messages. Numeric fields read with
     * parseInt, parseLong or parseFloat throw NumberFormatException on a missing or non-numeric
     * value, because optString then gives "" or the raw text.
     */
    public String sendNativeBridgeMessage(String messageName, String messageParam) {
        Log.d(getTag(), "MainActivity.sendNativeBridgeMessage: " + messageName + " " + messageParam);
        if ("localytics::tagEvent".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                Map<String, String> attributes = new HashMap<String, String>();
                // Every key, eventName and customerValueIncrease included, is copied as a string
                // attribute.
                for (Iterator<String> iter = jsonAttributes.keys(); iter.hasNext();) {
                    String key = iter.next();
                    attributes.put(key, jsonAttributes.optString(key));
                }
                // The value increase is passed only while every purchase so far had a well-formed
                // order id. Example: {"eventName":"buy","customerValueIncrease":"199"} tags "buy"
                // with value 199. After the flag is set, the same input is tagged without the
                // value.
                if (jsonAttributes.has("customerValueIncrease") && !m_invalidInAppPurchasingTokenFormat) {
                    Log.d(getTag(), "customerValueIncrease: " + Long.parseLong(jsonAttributes.optString("customerValueIncrease")));
                    Localytics.tagEvent(jsonAttributes.optString("eventName"), attributes, Long.parseLong(jsonAttributes.optString("customerValueIncrease")));
                } else {
                    Localytics.tagEvent(jsonAttributes.optString("eventName"), attributes);
                }
                if (m_invalidInAppPurchasingTokenFormat) {
                    Localytics.setProfileAttribute("invalidInAppPurchasingTokenFormat", "true", Localytics.ProfileScope.APPLICATION);
                }
            }
        } else if ("localytics::setValue".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // A missing key gives an empty attribute name or value, because optString returns
                // "".
                Localytics.setProfileAttribute(jsonAttributes.optString("profileAttribute"), jsonAttributes.optString("value"), Localytics.ProfileScope.APPLICATION);
            }
        } else if ("localytics::incrementValueBy".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // optLong gives 0 for a missing or non-numeric value, so such input increments the
                // attribute by zero.
                Localytics.incrementProfileAttribute(jsonAttributes.optString("profileAttribute"), jsonAttributes.optLong("value"), Localytics.ProfileScope.APPLICATION);
            }
        } else if ("localytics::setCustomerId".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                Localytics.setCustomerId(jsonAttributes.optString("customerId"));
            }
        } else if ("fb::login".equals(messageName)) {
            // Only public profile and friend permissions are requested. The result arrives through
            // the login callback registered in onCreate.
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Arrays.asList("public_profile", "user_friends"));
        } else if ("fb::logout".equals(messageName) || "fb::reset".equals(messageName)) {
            // fb::logout and fb::reset behave the same. facebookLoggedOut is sent right after
            // logOut, without waiting for any confirmation.
            LoginManager.getInstance().logOut();
            NativeBridgeCallback.messageReceived(getTag(), "facebookLoggedOut", "");
        } else if ("fb::inviteFriends".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                GameRequestContent inviteContent = new GameRequestContent.Builder()
                        .setMessage(jsonAttributes.optString("msg")) //your_message/body of request
                        .setTitle(jsonAttributes.optString("title")) // your_request_title
                        .setData(jsonAttributes.optString("data")) // send data to other user
                        .build();
                // The content is first built without recipients. When a "users" array is present,
                // it is rebuilt with those ids as recipients, and each entry is converted with
                // optString.
                final JSONArray jsonUsers = jsonAttributes.optJSONArray("users");
                if (jsonUsers != null) {
                    List<String> usersList = new ArrayList<String>();
                    for (int i = 0; i < jsonUsers.length(); ++i) {
                        usersList.add(jsonUsers.optString(i));
                    }
                    inviteContent = new GameRequestContent.Builder()
                            .setMessage(jsonAttributes.optString("msg")) //your_message/body of request
                            .setTitle(jsonAttributes.optString("title")) // your_request_title
                            .setData(jsonAttributes.optString("data")) // send data to other user
                            .setRecipients(usersList)
                            .build();
                }
                Log.d(getTag(), "fb::inviteFriends: " + jsonAttributes.optString("msg") + " / " + jsonAttributes.optString("title") + " / " + jsonAttributes.optString("data"));
                m_fbRequestDialog.show(inviteContent);
            }
        } else if ("fb::share1".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // The shared link comes from "link". Each share creates a new dialog whose
                // callback reports completed with the post id, canceled, or error.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(jsonAttributes.optString("link")))
                        .build();
                final ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.registerCallback(
                        m_fbCallbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                NativeBridgeCallback.messageReceived(getTag(), "facebookShareCompleted", result.getPostId());
                            }

                            @Override
                            public void onCancel() {
                                NativeBridgeCallback.messageReceived(getTag(), "facebookShareCanceled", "");
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                NativeBridgeCallback.messageReceived(getTag(), "facebookShareError", "");
                            }
                        });
                shareDialog.show(content);
            }
        } else if ("fb::acceptRequest".equals(messageName)) {
            // The raw parameter, not the JSON form, is the id of the request to delete.
            acceptFBApprequest(messageParam);
        } else if ("initBfg".equals(messageName)) {
            // Runs the expansion hook, fetches friends, starts the recurring app request poll, and
            // sets ANDROID_ID as the user id for Firebase and DevToDev. If a token or profile
            // survives from an earlier session, the game is told it is logged in without a new
            // login. Each initBfg starts another poll timer, and nothing here cancels earlier
            // ones.
            startDownloadingApkExpansionIfRequired();
            requestFBFriends();
            startObtainFBApprequestsTimer();
            m_firebaseAnalytics.setUserId(getAndroidDeviceId());
            DevToDev.setUserId(getAndroidDeviceId());
            if (AccessToken.getCurrentAccessToken() != null) {
                NativeBridgeCallback.messageReceived(getTag(), "facebookLoggedIn", "");
                NativeBridgeCallback.messageReceived(getTag(), "fbAccessTokenReceived", AccessToken.getCurrentAccessToken().getToken());
            }
            if (Profile.getCurrentProfile() != null) {
                ObvovelAssistant.setPlayerInfo(Profile.getCurrentProfile().getId(), Profile.getCurrentProfile().getName());
            }
        } else if ("bfgStartService".equals(messageName)) {
        } else if ("gameInitialized".equals(messageName)) {
            // Purchases left unconsumed are replayed once the game reports that it is initialised.
            restoreInterrupedPurshases();
        } else if ("purchaseProduct".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // Only the product id in "name" is used.
                launchBillingFlow(jsonAttributes.optString("name"));
            }
        } else if ("firebase::setUserProperties".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                for (Iterator<String> iter = jsonAttributes.keys(); iter.hasNext();) {
                    String key = iter.next();
                    String value = jsonAttributes.optString(key);
                    Log.d(getTag(), "firebase::setUserProperties " + key + " = " + value);
                    // Each key becomes a Firebase user property with its value as a string.
                    m_firebaseAnalytics.setUserProperty(key, value);
                }
            }
        } else if ("firebase::logEvent".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                Bundle eventParams = new Bundle();
                for (Iterator<String> iter = jsonAttributes.keys(); iter.hasNext();) {
                    String key = iter.next();
                    // eventName names the event and is kept out of its parameters.
                    // devtodev::customEvent below, by contrast, copies every key including
                    // eventName.
                    if (!key.equals("eventName")) {
                        eventParams.putString(key, jsonAttributes.optString(key));
                    }
                }
                String event = jsonAttributes.optString("eventName");
                m_firebaseAnalytics.logEvent(event, eventParams);
            }
        } else if ("devtodev::customEvent".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                CustomEventParams eventParams = new CustomEventParams();
                for (Iterator<String> iter = jsonAttributes.keys(); iter.hasNext();) {
                    String key = iter.next();
                    eventParams.putString(key, jsonAttributes.optString(key));
                }
                DevToDev.customEvent(jsonAttributes.optString("eventName"), eventParams);
            }
        } else if ("devtodev::setUserDataWithKey".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                DevToDev.getActivePlayer().setUserData(jsonAttributes.optString("key"), jsonAttributes.optString("value"));
            }
        } else if ("devtodev::setCurrentLevel".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // "level" must be an integer string, or parseInt throws.
                DevToDev.setCurrentLevel(Integer.parseInt(jsonAttributes.optString("level")));
            }
        } else if ("devtodev::levelUp".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // Coins, rubies and level must all be integer strings. A missing key gives "", and
                // parseInt throws.
                HashMap<String, Integer> balance = new HashMap<String, Integer>();
                balance.put("coins", Integer.parseInt(jsonAttributes.optString("coins")));
                balance.put("rubies", Integer.parseInt(jsonAttributes.optString("rubies")));
                DevToDev.levelUp(Integer.parseInt(jsonAttributes.optString("level")), balance);
            }
        } else if ("devtodev::tutorial".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                DevToDev.tutorialCompleted(Integer.parseInt(jsonAttributes.optString("tutorialStep")));
            }
        } else if ("devtodev::startProgressionEvent".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // Start events carry an empty parameter object; only the location name is sent.
                LocationEventParams eventParams = new LocationEventParams();
                DevToDev.startProgressionEvent(jsonAttributes.optString("locationName"), eventParams);
            }
        } else if ("devtodev::endProgressionEvent".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // Without a "params" object the end event is not sent at all. Earned and spent map
                // each key to a float parsed from its value, and isSuccess is false when absent.
                JSONObject jsonEventParams = jsonAttributes.optJSONObject("params");
                if (jsonEventParams != null) {
                    JSONObject jsonEarned = jsonEventParams.optJSONObject("earned");
                    JSONObject jsonSpent = jsonEventParams.optJSONObject("spent");
                    LocationEventParams eventParams = new LocationEventParams();
                    if (jsonEarned != null) {
                        HashMap<String, Number> earned = new HashMap<String, Number>();
                        for (Iterator<String> iter = jsonEarned.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            earned.put(key, Float.parseFloat(jsonEarned.optString(key)));
                        }
                        eventParams.setEarned(earned);
                    }
                    if (jsonSpent != null) {
                        HashMap<String, Number> spent = new HashMap<String, Number>();
                        for (Iterator<String> iter = jsonSpent.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            spent.put(key, Float.parseFloat(jsonSpent.optString(key)));
                        }
                        eventParams.setSpent(spent);
                    }
                    eventParams.setSuccess(jsonEventParams.optBoolean("isSuccess"));
                    DevToDev.endProgressionEvent(jsonAttributes.optString("locationName"), eventParams);
                }
            }
        } else if ("scheduleNotification".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // fireDate arrives in seconds and is multiplied by 1000 for AlarmManager's
                // millisecond wall clock. For example, "12" becomes 12000.
                scheduleAlarm(Long.parseLong(jsonAttributes.optString("fireDate")) * 1000, jsonAttributes.optString("alertBody"), jsonAttributes.optString("eventName"));
            }
        } else if ("cancelNotification".equals(messageName)) {
            JSONObject jsonAttributes = jsonObjectFromParam(messageParam);
            if (jsonAttributes != null) {
                // Cancelling needs the exact fireDate used when scheduling, because the scaled
                // value is the map key. An unknown value does nothing.
                cancelAlarm(Long.parseLong(jsonAttributes.optString("fireDate")) * 1000);
            }
        } else if ("fyber::loadRewardedVideo".equals(messageName)) {
            // Load and show run on the UI thread. The load result reaches the game through the
            // listener set in onCreate.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_rewardedVideoAd.loadAd(getAdmobAdUnitId(), new AdRequest.Builder().build());
                }
            });
        } else if ("fyber::playRewardedVideo".equals(messageName)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If no ad is loaded, play does nothing and sends no message.
                    if (m_rewardedVideoAd.isLoaded()) {
                        m_rewardedVideoAd.show();
                    }
                }
            });
        } else if ("cancelAllNotifications".equals(messageName)) {
            cancelAllAlarms();
        } else if ("openUrl".equals(messageName)) {
            // openUrl takes a plain URL, not the JSON form.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(messageParam));
            startActivity(i);
        } else if ("getAppVersionAsync".equals(messageName)) {
            getAppStoreVersionAsync();
        } else if ("Apple::openRateApp".equals(messageName)) {
            // Both store commands open the same store page.
            openStorePage();
        } else if ("Apple::openAppStore".equals(messageName)) {
            openStorePage();
        } else if ("fyber::analyzer".equals(messageName)) {
            //TODO fyber::analyzer
        } else {
            Log.e(getTag(), "TODO MainActivity.sendNativeBridgeMessage: " + messageName + " " + messageParam);
        }
        return "";
    }

    /**
     * Answers synchronous queries from the game with a string. Booleans come back as "true" or
     * "false", friend records as "~~json~~" plus a JSON object, and any unknown name or missing
     * friend yields an empty string. Product lookups fall back to "n/a" or "0" until SKU details
     * are loaded.
     */
    public String obtainValue(String messageName) {
        Log.d(getTag(), "MainActivity.obtainValue: " + messageName);
        if ("deviceLang".equals(messageName)) {
            String deviceLang = Locale.getDefault().getLanguage();
            Log.d(getTag(), "deviceLang: " + deviceLang);
            return deviceLang;
        } else if ("deviceRegion".equals(messageName)) {
            return Locale.getDefault().getCountry();
        } else if ("deviceName".equals(messageName)) {
            // deviceName and deviceNameCode both return the same model string.
            return android.os.Build.MODEL;
        } else if ("deviceNameCode".equals(messageName)) {
            return android.os.Build.MODEL;
        } else if ("deviceId".equals(messageName)) {
            return getAndroidDeviceId();
        } else if ("isNetEnabled".equals(messageName)) {
            Log.d(getTag(), "isNetEnabled: " + (isOnline() ? "true" : "false"));
            // isOnline is evaluated twice, once for the log and once for the returned value.
            return (isOnline() ? "true" : "false");
        } else if ("isFBLoggedIn".equals(messageName)) {
            boolean isLoggedIn = AccessToken.getCurrentAccessToken() != null;
            Log.d(getTag(), "isFBLoggedIn: " + isLoggedIn);
            return (isLoggedIn ? "true" : "false");
        } else if ("jbTest".equals(messageName)) {
            // jbTest reports RootUtil's root check.
            return RootUtil.isDeviceRooted() ? "true" : "false";
        } else if ("hasTopNotch".equals(messageName)) {
            // hasTopNotch and ds::checkInstalledDSCards always answer "false".
            return "false";
        } else if ("ds::checkInstalledDSCards".equals(messageName)) {
            return "false";
        } else if ("isNotificationEnabled".equals(messageName)) {
            // See isNotificationChannelEnabled for what counts as enabled.
            return isNotificationChannelEnabled() ? "true" : "false";
        } else if ("fbUserName".equals(messageName)) {
            return Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getName() : "";
        } else if ("fbUserId".equals(messageName)) {
            return Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getId() : "";
        } else if ("fbUserGender".equals(messageName)) {
            return m_fbUserGender;
        } else if ("appStoreReady".equals(messageName)) {
            // Reflects whether billing setup has succeeded, not whether product details have
            // arrived.
            return m_billingReady ? "true" : "false";
        } else if (messageName.startsWith("appStorePriceStr:")) {
            // The text after the colon is the product id. Everything except digits, commas and
            // dots is stripped from the store's formatted price, so "$1.99" gives "1.99" and "1,99
            // €" gives "1,99". An unknown product's "n/a" has no digits, commas or dots, so it
            // becomes "".
            String name = messageName.substring("appStorePriceStr:".length());
            SkuDetails skuDetails = findSkuDetails(name);
            String value = skuDetails != null ? skuDetails.getPrice() : "n/a";
            value = value.replaceAll("[^0-9,\\.]", "");
            Log.d(getTag(), "appStorePriceStr: " + name + " " + value);
            return value;
        } else if (messageName.startsWith("appStorePrice:")) {
            String name = messageName.substring("appStorePrice:".length());
            SkuDetails skuDetails = findSkuDetails(name);
            // Micros are scaled by 1e-6, so 1990000 becomes 1.99 to double precision. An unknown
            // product gives "0".
            String value = skuDetails != null ? Double.toString(skuDetails.getPriceAmountMicros() * 1e-6) : "0";
            Log.d(getTag(), "appStorePrice: " + name + " " + value);
            return value;
        } else if (messageName.startsWith("appStoreCurrency:")) {
            String name = messageName.substring("appStoreCurrency:".length());
            SkuDetails skuDetails = findSkuDetails(name);
            // Returns the ISO currency code of the product's price, or "n/a" for an unknown
            // product.
            String value = skuDetails != null ? skuDetails.getPriceCurrencyCode() : "n/a";
            Log.d(getTag(), "appStoreCurrency: " + name + " " + value);
            return value;
        } else if ("fbFriendsCount".equals(messageName)) {
            // Before the first friends response arrives, the count is "0".
            String value = m_jsonFBFriends != null ? Integer.toString(m_jsonFBFriends.length()) : "0";
            Log.d(getTag(), "fbFriendsCount: " + value);
            return value;
        } else if (messageName.startsWith("fbFriend:")) {
            // The suffix must be an integer, or parseInt throws. An out-of-range index or an
            // unloaded list falls through to the final empty string.
            int index = Integer.parseInt(messageName.substring("fbFriend:".length()));
            if (m_jsonFBFriends != null && index >= 0 && index < m_jsonFBFriends.length()) {
                JSONObject friend = m_jsonFBFriends.optJSONObject(index);
                JSONObject result = new JSONObject();
                try {
                    result.put("userId", friend.optString("id"));
                    result.put("userName", friend.optString("name"));
                    result.put("userGender", friend.optString("gender"));
                    // The picture URL is added only when both "picture" and its nested "data"
                    // object are present; otherwise the record has no userPix key.
                    JSONObject picture = friend.optJSONObject("picture");
                    if (picture != null) {
                        JSONObject pictureData = picture.optJSONObject("data");
                        if (pictureData != null) {
                            result.put("userPix", pictureData.optString("url").replace("https://", "http://"));
                        }
                    }
                    // Uses the same "~~json~~" prefix that the bridge uses for JSON parameters in
                    // the other direction.
                    return "~~json~~" + result.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (messageName.startsWith("fbFriendById:")) {
            // Linear scan: the first friend whose id equals the suffix is returned. No match, or
            // an unloaded list, returns "".
            if (m_jsonFBFriends != null) {
                String id = messageName.substring("fbFriendById:".length());
                for (int i = 0; i < m_jsonFBFriends.length(); ++i) {
                    JSONObject friend = m_jsonFBFriends.optJSONObject(i);
                    if (friend.optString("id").equals(id)) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("userId", friend.optString("id"));
                            result.put("userName", friend.optString("name"));
                            result.put("userGender", friend.optString("gender"));
                            JSONObject picture = friend.optJSONObject("picture");
                            if (picture != null) {
                                JSONObject pictureData = picture.optJSONObject("data");
                                if (pictureData != null) {
                                    result.put("userPix", pictureData.optString("url").replace("https://", "http://"));
                                }
                            }
                            return "~~json~~" + result.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            Log.e(getTag(), "TODO MainActivity.obtainValue: " + messageName);
        }
        return "";
    }

    public void obvovelConsumePurchase(final String name, final String token, final boolean restoration) {
        Log.d(getTag(), "obvovelConsumePurchase: " + name + " / " + token);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConsumeResponseListener handler = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(String purchaseToken, int responseCode) {
                        String orderId = m_lastPurchase != null ? m_lastPurchase.getOrderId() : "---";
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            Log.d(getTag(), "Purchase('consumed')");
                            NativeBridgeCallback.messageReceived(getTag(), restoration ? "purchaseRestored" : "purchaseComplete", name + ":" + "true" + ":" + orderId);
                            final SkuDetails skuDetails = findSkuDetails(name);
                            if (skuDetails != null) {
                                m_fbLogger.logPurchase(BigDecimal.valueOf(skuDetails.getPriceAmountMicros() * 1e-6), Currency.getInstance(skuDetails.getPriceCurrencyCode()));
                                DevToDev.realPayment(orderId, (float)(skuDetails.getPriceAmountMicros() * 1e-6), name, skuDetails.getPriceCurrencyCode());
                                Map<String, String> parameters = new HashMap<String, String>();
                                FlurryAgent.logPayment(name, name, 1, skuDetails.getPriceAmountMicros() * 1e-6, skuDetails.getPriceCurrencyCode(), orderId, parameters);
                                String originalJson = m_lastPurchase != null ? m_lastPurchase.getOriginalJson() : "";
                                String signature = m_lastPurchase != null ? m_lastPurchase.getSignature() : "";
                                NativeBridgeCallback.purchaseMessageReceived(getTag(), String.valueOf(skuDetails.getPriceAmountMicros() * 1e-6), skuDetails.getPriceCurrencyCode(), originalJson, signature);
                            }
                        } else {
                            Log.d(getTag(), "Purchase('consume failed', '" + responseCode + "')");
                            NativeBridgeCallback.messageReceived(getTag(), "purchaseComplete", name + ":" + "false" + ":" + orderId);
                        }
                    }
                };
                m_billingClient.consumeAsync(token, handler);
            }
        });
    }

    /**
     * A network that is still connecting counts as online. No active network counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Fetches the app's public store page on a background thread and reads the version text out
     * with a fixed CSS selector. Any IOException, including a timeout after 15000 ms (15 s),
     * leaves the result null, and so does a page where the selector finds nothing.
     */
    private void getAppStoreVersionAsync() {
        final String packageName = getPackageName();
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String newVersion = null;
                try {
                    Document webPageDoc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName + "&hl=en")
                            .timeout(15000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com")
                            .get();
                    Element versionElement = webPageDoc.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)").first();
                    if (versionElement != null) {
                        newVersion = versionElement.ownText();
                    }
                } catch (IOException ignored) {
                }
                return newVersion;
            }

            @Override
            protected void onPostExecute(String newVersion) {
                super.onPostExecute(newVersion);
                // onPostExecute runs on the UI thread. A null or empty version becomes
                // appStoreVersionAsyncFailed, and anything else is sent as the version.
                if (newVersion != null && !newVersion.isEmpty()) {
                    NativeBridgeCallback.messageReceived(getTag(), "appStoreVersionAsync", newVersion);
                } else {
                    NativeBridgeCallback.messageReceived(getTag(), "appStoreVersionAsyncFailed", "");
                }
            }
        }.execute();
    }

    /**
     * The market: scheme opens the store app. If no activity handles it, the same details page is
     * opened over https instead.
     */
    private void openStorePage() {
        final String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Does nothing without a current token. Requests id, name, gender and a 160x160 picture with a
     * limit of 100, and keeps only the data array of this single response. A response without a
     * JSON body leaves the previous list in place.
     */
    private void requestFBFriends() {
        Log.d(getTag(), "requestFBFriends " + (AccessToken.getCurrentAccessToken() != null));
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle parameters = new Bundle();
            parameters.putString(
                    "fields",
                    "id,name,gender,picture.width(160).height(160){url,is_silhouette}");
            parameters.putString("limit", "100");
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/friends",
                    parameters,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse graphResponse) {
                            try {
                                if (graphResponse.getJSONObject() != null) {
                                    m_jsonFBFriends = graphResponse.getJSONObject().getJSONArray("data");
                                    Log.d(getTag(), "m_jsonFBFriends: " + m_jsonFBFriends.toString(2));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).executeAsync();
        }
    }

    /**
     * The parameter is an app request id. That request object is deleted through the Graph API,
     * and the response is only logged. Nothing happens without a current token.
     */
    private void acceptFBApprequest(final String messageParam) {
        Log.d(getTag(), "acceptFBApprequest " + (AccessToken.getCurrentAccessToken() != null) + " " + messageParam);
        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + messageParam,
                    null, //Bundle or null
                    HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        public void onCompleted(final GraphResponse graphResponse) {
                            Log.d(getTag(), "Apprequest deleted, respones: " + graphResponse.toString());
                        }
                    }
            ).executeAsync();
        }
    }

    /**
     * The first poll runs after 20000 ms (20 s), then every 60*30*1000 = 1800000 ms (30 min).
     * Timer tasks run on the timer's own thread, so each tick posts the Graph call to the UI
     * thread. Every call creates a new Timer that nothing here cancels.
     */
    private void startObtainFBApprequestsTimer() {
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        obtainFBApprequests();
                    }
                });
            }
        }, 20000, 60 * 30 * 1000);
    }

    /**
     * Each pending request becomes one fbRequest message in the form "requestId:fromId:data". A
     * request without a "from" object makes getJSONObject throw. That exception is caught outside
     * the loop, so it skips that request and all that follow.
     */
    private void obtainFBApprequests() {
        Log.d(getTag(), "obtainFBApprequests " + (AccessToken.getCurrentAccessToken() != null));
        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/apprequests",
                    null, //Bundle or null
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(final GraphResponse graphResponse) {
                            try {
                                if (graphResponse.getJSONObject() != null) {
                                    Log.d(getTag(), "obtainFBApprequests respones: " + graphResponse.getJSONObject().toString(2));
                                    JSONArray requestTable = graphResponse.getJSONObject().getJSONArray("data");
                                    if (requestTable != null) {
                                        for (int i = 0; i < requestTable.length(); ++i) {
                                            JSONObject jsonRequest = requestTable.getJSONObject(i);
                                            String data = jsonRequest.optString("data");
                                            String fromId = jsonRequest.getJSONObject("from").optString("id");
                                            String requestId = jsonRequest.optString("id");
                                            NativeBridgeCallback.messageReceived(getTag(), "fbRequest", requestId + ":" + fromId + ":" + data);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).executeAsync();
        }
    }

    private String getAndroidDeviceId() {
        // Settings.Secure.ANDROID_ID serves both as the deviceId query answer and as the analytics
        // user id in initBfg.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the JSON object that follows a "~~json~~" prefix. A missing prefix or unparsable
     * JSON gives null, and every caller treats null as a reason to skip the command.
     */
    private JSONObject jsonObjectFromParam(String param) {
        if (param.startsWith("~~json~~")) {
            try {
                return new JSONObject(param.substring("~~json~~".length()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Matches the whole string: "GPA." followed by digit groups of 4, 4, 4 and 5 joined by
     * hyphens. For example, "GPA.1234-5678-9012-34567" matches, but the same id with any extra
     * suffix does not.
     */
    private boolean isValidInAppPurchasingTokenFormat(String orderId) {
        return orderId.matches("GPA\\.\\d{4}-\\d{4}-\\d{4}-\\d{5}");
    }

    /**
     * Builds the billing client with a purchase listener, then connects asynchronously. Purchase
     * results, cancellations and errors all reach the game through the listener, and a successful
     * connection triggers the product details query.
     */
    private void initBilling() {
        m_billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                Log.d(getTag(), "onPurchasesUpdated: " + responseCode + " / " + purchases);
                // Each purchase becomes the new m_lastPurchase and is handed to ObvovelAssistant
                // as a fresh buy, not a restoration. Its order id is then checked against the GPA
                // pattern.
                if (purchases != null && responseCode == BillingClient.BillingResponse.OK) {
                    for (Purchase purchase : purchases) {
                        m_lastPurchase = purchase;
                        final String name = purchase.getSku();
                        ObvovelAssistant.sendBuyCommand(name, purchase.getPurchaseToken(), false);
                        // The OR keeps the flag set once any purchase fails the check. The message
                        // is then repeated for every later purchase in this and later batches.
                        m_invalidInAppPurchasingTokenFormat = m_invalidInAppPurchasingTokenFormat || !isValidInAppPurchasingTokenFormat(purchase.getOrderId());
                        if (m_invalidInAppPurchasingTokenFormat) {
                            NativeBridgeCallback.messageReceived(getTag(), "invalidInAppPurchasingTokenFormat", "true");
                        }
                    }
                } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    NativeBridgeCallback.messageReceived(getTag(), "userActionCancel", "n/a:USER_CANCELED:billingResponseUserCanceled");
                } else {
                    // Errors reach the game as "n/a:<CODE>:<key>". Codes outside the switch, and
                    // an OK response with a null purchase list, fall back to "n/a:Unrecognized
                    // error".
                    String result = "n/a:Unrecognized error";
                    switch (responseCode)
                    {
                        case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                            result = "n/a:BILLING_UNAVAILABLE:billingResponseBillingUnavailable";
                            break;
                        case BillingClient.BillingResponse.DEVELOPER_ERROR:
                            result = "n/a:DEVELOPER_ERROR:billingResponseDeveloperError";
                            break;
                        case BillingClient.BillingResponse.ERROR:
                            result = "n/a:ERROR:billingResponseError";
                            break;
                        case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                            result = "n/a:ITEM_ALREADY_OWNED:billingResponseItemAlreadyOwned";
                            break;
                        case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                            result = "n/a:ITEM_NOT_OWNED:billingResponseItemNowOwned";
                            break;
                        case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                            result = "n/a:ITEM_UNAVAILABLE:billingResponseItemUnavailable";
                            break;
                        case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                            result = "n/a:SERVICE_UNAVAILABLE:billingResponseServiceUnavailable";
                            break;
                        default:
                            break;
                    }
                    NativeBridgeCallback.messageReceived(getTag(), "purchaseError", result);
                }
            }
        }).build();
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                // Only an OK setup marks billing ready and loads product details. Other codes are
                // just logged.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. You can query purchases here.
                    m_billingReady = true;
                    querySkuDetailsAsync();
                }
                Log.d(getTag(), "onBillingSetupFinished: " + billingResponseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. m_billingReady keeps its value, and no reconnect is
                // attempted here.
                Log.d(getTag(), "onBillingServiceDisconnected");
            }
        });
    }

    private void querySkuDetailsAsync() {
        Log.d(getTag(), "querySkuDetailsAsync");
        // The subclass decides which product ids are queried.
        List<String> skuList = buildSkuList();
        m_billingClient.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result) {
                        Log.d(getTag(), "querySkuDetailsAsync result: " + result.getResponseCode() + " / " + (result.getSkuDetailsList() != null ? result.getSkuDetailsList().size() : "null"));
                        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                            // The list is replaced only on an OK response. A null list from the
                            // library leaves findSkuDetails returning null for every name.
                            m_skuDetailsList = result.getSkuDetailsList();
                            if (m_skuDetailsList != null) {
                                for (SkuDetails details : m_skuDetailsList) {
                                    Log.d(getTag(), "Product: " + details.getSku() + " " + details.getPrice() + details.getPriceCurrencyCode());
                                }
                            }
                        }
                    }
                });
    }

    protected abstract List<String> buildSkuList();

    /**
     * A non-OK launch response is reported at once as purchaseError. A successful launch reports
     * its outcome later through onPurchasesUpdated.
     */
    private void launchBillingFlow(String name) {
        Log.d(getTag(), "launchBillingFlow: " + name);
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSku(name)
                .setType("inapp");
        int responseCode = m_billingClient.launchBillingFlow(this, builder.build());
        if (responseCode != BillingClient.BillingResponse.OK) {
            NativeBridgeCallback.messageReceived(getTag(), "purchaseError", "n/a:launchBillingFlow error");
        }
    }

    /**
     * Reads the billing client's current in-app purchases synchronously and re-sends each one to
     * ObvovelAssistant as a restoration. m_lastPurchase ends up as the last purchase in the list.
     */
    private void restoreInterrupedPurshases() {
        List<Purchase> purchases = m_billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                m_lastPurchase = purchase;
                Log.d(getTag(), "restoreInterrupedPurshases: " + purchase.getSku());
                ObvovelAssistant.sendBuyCommand(purchase.getSku(), purchase.getPurchaseToken(), true);
            }
        }
    }

    /**
     * Linear search by product id. It returns null until product details have loaded, and also
     * when no product has that id.
     */
    private SkuDetails findSkuDetails(String name) {
        if (m_skuDetailsList != null) {
            for (SkuDetails skuDetails : m_skuDetailsList) {
                if (name.equals(skuDetails.getSku())) {
                    return skuDetails;
                }
            }
        }
        return null;
    }

    /**
     * The alarm broadcasts to the subclass's receiver with alertBody and eventName extras, on the
     * RTC_WAKEUP wall clock. API 23 and later use setExactAndAllowWhileIdle so the alarm can fire
     * while the device is idle. API 19 to 22 use setExact, and older versions use plain set.
     */
    private void scheduleAlarm(long fireDate, String alertBody, String eventName) {
        Intent intent = new Intent(this, getAlarmReceiverClass());
        intent.putExtra("alertBody", alertBody);
        intent.putExtra("eventName", eventName);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, ++m_alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        m_alarmPendingIntents.put(fireDate, alarmIntent);
        Log.d(getTag(), "scheduleAlarm: " + alarmIntent + " " + fireDate + "/" + System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireDate, alarmIntent);
        } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireDate, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate, alarmIntent);
        }
    }

    /**
     * Removes the entry first and cancels the alarm only if one was stored. An unknown fire time
     * is ignored.
     */
    private void cancelAlarm(long fireDate) {
        PendingIntent alarmIntent = m_alarmPendingIntents.remove(fireDate);
        if (alarmIntent != null) {
            Log.d(getTag(), "cancelAlarm: " + alarmIntent);
            AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
            manager.cancel(alarmIntent);
        }
    }

    private void cancelAllAlarms() {
        // The keys are copied to an array first, because cancelAlarm removes entries. Removing
        // entries while iterating the live key set would throw ConcurrentModificationException.
        for (Object fireDate : m_alarmPendingIntents.keySet().toArray()) {
            cancelAlarm((long)fireDate);
        }
    }

    /**
     * Returns true only when app notifications are enabled and the channel from AlarmReceiverBase
     * is either absent or not set to IMPORTANCE_NONE.
     */
    private boolean isNotificationChannelEnabled() {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager.areNotificationsEnabled()) {
            final NotificationChannel channel = AlarmReceiverBase.getNotificationChannel(this);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return false;
    }

    /**
     * Empty hook called from initBfg. Subclasses override it when they need to start expansion
     * file downloads.
     */
    protected void startDownloadingApkExpansionIfRequired() {}

    /**
     * Makes the window fullscreen both through the decor view's system UI visibility and through
     * the window flag, then hides the action bar.
     */
    private void restoreWindowAttributesAfterQtOnCreate() {
        // Set Fullscreen
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Hide the App Bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().hide();
    }
}
