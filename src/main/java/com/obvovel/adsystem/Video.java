/*
 * Manages video ads. It builds video services from the constructor parameters, orders them by a
 * provider list received in refresh JSON, and shows an ad from the first service that reports one
 * available. Every service gets the same internal listener, which forwards load, open, close and
 * reward events to the caller's IVideo through GetAdSystem().AddCallback instead of calling it
 * directly. Refresh and RefreshFromCache rebuild the priority list and ask each listed service to
 * load, while BuildRefreshQuery adds provider parameters to outgoing queries. Release detaches the
 * listener and empties both lists.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
@Keep
public class Video extends Module
{
    @SuppressWarnings({"EmptyMethod", "UnusedParameters", "RedundantSuppression"})
    @Keep
    public interface IVideo
    {
        void OnVideoLoad(@NonNull Parameters.EProviders from);
        void OnVideoOpen(@NonNull Parameters.EProviders from);
        void OnVideoClose(@NonNull Parameters.EProviders from);
        void OnVideoReward(@NonNull Parameters.EProviders from, String type, int amount);
    }

    //==============================================================================================

    @Keep
    public Video(@NonNull Communicator communicator, @Nullable IVideo listener, @NonNull Map<Integer, Object> params) {
        super(communicator, "Video");
        this.listener = listener;

        // Services are built only here, and Refresh only picks and orders from this fixed set.
        List<IVideoService> servicesList = Provider.BuildAll(8192, params, IVideoService.class);
        videoServices = servicesList.toArray(new IVideoService[servicesList.size()]);
        for(IVideoService service : videoServices)
            service.VideoAddListener(serviceListener);

        PostInit();
    }
    @Override
    @Keep
    public void Release() {
        // With both lists emptied, later IsAvailable calls return false and Show does nothing.
        for(IVideoService service : videoServices)
            service.VideoRemoveListener(serviceListener);

        videoServices = new IVideoService[0];
        priorities = new LinkedList<>();
        super.Release();
    }

    @Keep
    public boolean IsAvailable() {
        // Only services named in the last refresh count, so a built service missing from the list
        // is never asked.
        for(IVideoService service : priorities) {
            if(service.VideoAvailable())
                return true;
        }
        return false;
    }

    @Keep
    public void Show() {
        // Shows from the first available service in priority order. If none is available, nothing
        // happens and no callback fires.
        for(IVideoService service : priorities) {
            if(service.VideoAvailable()) {
                service.VideoShow();
                break;
            }
        }
    }

    //==============================================================================================

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void Refresh(int refreshId, @NonNull JSONObject fromJson) {
        // optString gives "" for a missing key, so a missing or empty "Video" field clears the
        // priorities.
        String name = fromJson.optString("Video");
        List<IVideoService> services = new LinkedList<>();
        if(!name.isEmpty()) {
            // Names may be separated by commas or pipes, so "a,b|c" gives a, b and c in that
            // order. A name listed twice adds its service twice, and that service is then loaded
            // twice.
            for (String provider : name.split("[,|]")) {
                IVideoService find = null;
                for (IVideoService available : videoServices) {
                    // The first service whose RespondsTo accepts the name wins, and each service
                    // is cast to Provider for the check.
                    if (((Provider) available).RespondsTo(provider)) {
                        find = available;
                        break;
                    }
                }
                if (find != null) services.add(find);
                else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.e("AdSystem: Video", "System received request for video from unknown provider: " + provider);
            }
        }
        // The list is replaced before loading, so IsAvailable and Show already use the new order.
        priorities = services;
        for(IVideoService service : priorities)
            service.VideoLoad();
    }

    @Override
    protected void RefreshFromCache(@NonNull JSONObject fromJson, long serverTimestamp, long localTimestamp) { Refresh(0, fromJson); }

    @Override
    @NonNull protected JSONObject BuildRefreshQuery(int refreshId, @NonNull JSONObject query, boolean withParameters) {
        // Provider parameters are only added when the Communicator asks for them. query is mutated
        // in place, and a false result is ignored.
        if(withParameters) Utils.JSONExtendParams(query, videoServices);
        return query;
    }

    //==============================================================================================

    @NonNull private List<IVideoService> priorities = new LinkedList<>();
    @NonNull private IVideoService[] videoServices = new IVideoService[0];
    // Read when each queued callback runs, not when the service raised the event.
    @Nullable final IVideo listener;

    @NonNull
    private final IVideo serviceListener = new IVideo() {
        // Events are queued through AddCallback rather than delivered on the service's calling
        // thread, and the null check runs only when the callback executes.
        @Override public void OnVideoLoad(@NonNull final Parameters.EProviders from) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override public void run() { if(Video.this.listener != null) Video.this.listener.OnVideoLoad(from); }
            });
        }

        @Override
        public void OnVideoOpen(@NonNull final Parameters.EProviders from) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override public void run() { if(Video.this.listener != null) Video.this.listener.OnVideoOpen(from); }
            });
        }

        @Override
        public void OnVideoClose(@NonNull final Parameters.EProviders from) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override public void run() { if(Video.this.listener != null) Video.this.listener.OnVideoClose(from); }
            });
        }

        @Override
        public void OnVideoReward(@NonNull final Parameters.EProviders from, final String type, final int amount) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override public void run() { if(Video.this.listener != null) Video.this.listener.OnVideoReward(from, type, amount); }
            });
        }
    };
}
