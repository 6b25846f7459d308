/*
 * Runs one query at a time against the ad server through a Session, with each query tagged by an
 * increasing refresh id. pendingId marks the query still awaiting its answer, so only that query's
 * answer or failure reaches the modules; any other is dropped. A single-thread scheduled worker
 * runs delayed tasks, including the first refresh. Modules sit in a copy-on-write list, so they
 * can join or leave while a refresh iterates. Each accepted answer is stored in SharedPreferences
 * with the server and local times.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Refreshes the modules from the ad server. The game creates it while the app is in the foreground, and its
 * modules right after it: the first refresh goes once they have joined, unless the app has paused meanwhile.
 * Each time the AdSystem resumes it sends one more. A query holds a section from each module under the
 * module's name, and each module gets its section of the validated answer.
 * The answer is cached, so a module that joins later, or on the next start, gets it at once.
 */
@Keep
public class Communicator implements AdSystem.IAdSystemNotification
{
    /**
     * The game's callbacks for an accepted answer, a failed query, and the advertising id
     * arriving.
     */
    @Keep
    public interface ICommunicator
    {
        void OnCommunicatorResponseReceived();
        void OnCommunicatorResponseReceiveFailed();
        void OnCommunicatorDeviceIdLoaded();
    }

    private static final String CACHE = "AdSystem::Communicator";
    private static final long FIRST_REFRESH_DELAY_MS = 1000;

    @Nullable private final ICommunicator listener;
    @NonNull private final Parameters.ELogLevels logLevel;
    @NonNull private final Session session;
    @NonNull private final List<Module> modules = new CopyOnWriteArrayList<>();
    @NonNull private final ScheduledExecutorService worker = new ScheduledThreadPoolExecutor(1);
    /**
     * Starts true and is cleared on pause, which gates the delayed first refresh.
     */
    private volatile boolean focus = true;
    /**
     * Counts the queries sent so far; 0 means none has been sent yet.
     */
    private int refreshId = 0;
    /**
     * The id of the query awaiting an answer, or 0 when there is none.
     */
    private int pendingId = 0;
    @NonNull private String language = Device.LOCALE_LANG;

    @Keep
    public Communicator(@Nullable ICommunicator listener, @NonNull Map<Integer, Object> parameters) {
        this.listener = listener;
        Object level = parameters.get(Parameters.EKey.COMMUNICATOR_LOG_LEVEL);
        // The integer is used as an ordinal, so 2 gives ALL, and a missing value gives ERRORS.
        logLevel = level == null ? Parameters.ELogLevels.ERRORS : Parameters.ELogLevels.values()[(Integer) level];
        Object addresses = parameters.get(Parameters.EKey.COMMUNICATOR_ADDRESSES);
        Object secret = parameters.get(Parameters.EKey.COMMUNICATOR_SHARED_SECRET);
        // "a,b|c" splits into three addresses, and a missing list gives no addresses at all.
        session = new Session(new Connection(addresses == null ? new String[0] : ((String) addresses).split("[,|]"),
                secret == null ? "" : (String) secret));
        // The Integer id passed with each request routes the outcome back, and a canceled query is
        // treated as a failure.
        session.SetListener(new Session.Listener() {
            @Override
            protected void OnSessionUpdated(@NonNull String answer, @Nullable Object id) { Received((Integer) id, answer); }
            @Override
            protected void OnSessionFailed(@NonNull Error error, @Nullable Object id) { Failed((Integer) id); }
            @Override
            protected void OnSessionCanceled(@Nullable Object id) { Failed((Integer) id); }
        });
        GetAdSystem().AddListener(this);
        // After one second, this refreshes only if the app still has focus and no refresh has run
        // yet. An OnResume within that second has already raised refreshId, so the task then does
        // nothing.
        PushTask(new Runnable() {
            @Override
            public void run() {
                synchronized (Communicator.this) {
                    if (focus && refreshId == 0)
                        Refresh();
                }
            }
        }, FIRST_REFRESH_DELAY_MS);
    }

    @Keep
    public boolean LogLevelEnabled(@NonNull Parameters.ELogLevels level) { return level.compareTo(logLevel) <= 0; }

    @Keep
    public boolean HasFocus() { return focus; }

    @Keep
    public void PushTask(@NonNull Runnable task, long delayMs) { worker.schedule(task, delayMs, TimeUnit.MILLISECONDS); }

    /** The game's language: each module hears of a change. */
    @Keep
    public void SetLanguage(@NonNull String language) {
        this.language = language;
        for (Module module : modules)
            module.OnLanguageChanged(language);
    }

    /**
     * Hands the module its section of the cached answer, or an empty object, together with the
     * cached timestamps, then calls Start. RefreshFromCache is skipped when the cached string
     * parses to null.
     */
    void Join(@NonNull Module module) {
        modules.add(module);
        SharedPreferences cache = Cache();
        JSONObject answer = Utils.JSONParse(cache.getString("answer", ""));
        if (answer != null)
            module.RefreshFromCache(Utils.JSONEmptyIfNull(answer.optJSONObject(module.GetName())),
                    cache.getLong("serverTime", 0), cache.getLong("localTime", 0));
        module.Start();
    }

    void Leave(@NonNull Module module) { modules.remove(module); }

    @NonNull
    private AdSystem GetAdSystem() { return AdSystem.GetInstance(); }

    @NonNull
    private SharedPreferences Cache() { return GetAdSystem().GetActivity().getSharedPreferences(CACHE, Context.MODE_PRIVATE); }

    private synchronized void Refresh() {
        // The Session drops the callbacks of the query that a new one replaces.
        if (pendingId != 0)
            Failed(pendingId);
        // The first query of a Communicator carries the providers' parameters.
        boolean withParameters = refreshId == 0;
        // Ids start at 1, so only the first query sends withParameters as true.
        int id = ++refreshId;
        JSONObject query = new JSONObject();
        for (Module module : modules)
            Utils.JSONPut(query, module.GetName(), module.BuildRefreshQuery(id, new JSONObject(), withParameters));
        JSONObject data = new JSONObject();
        Utils.JSONPut(data, "RequestId", id);
        Utils.JSONPut(data, "Modules", query);
        // The device fields are reset into Request.Data's defaults before this query's data is
        // wrapped.
        Request.Data.ResetDefaultData(DeviceData());
        // pendingId is set before the request, so an answer that arrives at once still matches.
        pendingId = id;
        session.Request(new Request.Data(data), id);
    }

    /** True once for the pending refresh id, which then ends. */
    private synchronized boolean End(int id) {
        // A stale or already-ended id returns false, so late or duplicate outcomes are ignored.
        if (id != pendingId)
            return false;
        pendingId = 0;
        return true;
    }

    @NonNull
    private JSONObject DeviceData() {
        AdSystem adSystem = GetAdSystem();
        JSONObject device = new JSONObject();
        Utils.JSONPut(device, "DeviceId", Device.DEVICE_ID);
        Utils.JSONPut(device, "AdvertisingId", Device.ADVERTISING_ID);
        Utils.JSONPut(device, "PlayerId", adSystem.GetPlayerId());
        Utils.JSONPut(device, "Language", language);
        Utils.JSONPut(device, "Market", Device.MARKET.name());
        Utils.JSONPut(device, "Package", adSystem.GetActivity().getPackageName());
        Utils.JSONPut(device, "Model", Build.MODEL);
        Utils.JSONPut(device, "OSVersion", Build.VERSION.RELEASE);
        return device;
    }

    private void Received(int id, @NonNull String body) {
        JSONObject answer = Utils.JSONParse(body);
        // An unparsable body counts as a failure of that id.
        if (answer == null) {
            Failed(id);
            return;
        }
        if (!End(id))
            return;
        // Stores the raw body, the answer's ServerTime (0 if missing) and the local time in
        // seconds, for Join to replay.
        Cache().edit().putString("answer", body).putLong("serverTime", answer.optLong("ServerTime", 0))
                .putLong("localTime", System.currentTimeMillis() / 1000).apply();
        // Each module gets its own section, or an empty object when the answer has none for it.
        for (Module module : modules)
            module.Refresh(id, Utils.JSONEmptyIfNull(answer.optJSONObject(module.GetName())));
        if (listener != null)
            listener.OnCommunicatorResponseReceived();
    }

    private void Failed(int id) {
        if (!End(id))
            return;
        for (Module module : modules)
            module.RefreshFailed(id);
        if (listener != null)
            listener.OnCommunicatorResponseReceiveFailed();
    }

    /**
     * Each resume sends a new query, and Refresh first fails any query still pending.
     */
    @Override public void OnResume() {
        focus = true;
        Refresh();
    }
    /**
     * Clearing focus makes the delayed first refresh skip if the pause comes before it fires.
     */
    @Override public void OnPause() { focus = false; }
    @Override public void OnAdvertisingIdReceived() { if (listener != null) listener.OnCommunicatorDeviceIdLoaded(); }
    @Override public void OnCreate() {}
    @Override public void OnStart() {}
    @Override public void OnStop() {}
    @Override public void OnDestroy() {}
    @Override public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void OnPlayerIdSet(String playerId) {}
}
