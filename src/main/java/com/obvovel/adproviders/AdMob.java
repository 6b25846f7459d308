/*
 * Wraps Google's rewarded video ad as a provider of the Video module. The factory builds it only
 * when the parameter map holds an ad unit, and the constructor registers the instance as the ad's
 * own listener. The ad's callbacks are then relayed to each registered Video.IVideo, tagged ADMOB.
 * Load and show are posted to the UI thread, while availability reads the ad's loaded state
 * directly. The listener set is copy-on-write, so listeners can be added or removed while a
 * callback loop runs.
 */
package com.obvovel.adproviders;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Rewarded video of Google Mobile Ads for the Video module. It needs the ad unit of the parameter map.
 */
@Keep
class AdMob extends Provider implements IVideoService, RewardedVideoAdListener {

	@Keep
	public static class Factory implements Provider.Factory {
		@Override
		@Keep
		public Provider Build(@NonNull final Map<Integer, Object> parameters, int flags) {
			// A null return makes Provider.BuildAll skip this factory.
			return parameters.get(Parameters.EKey.ADMOB_VIDEO_AD_UNIT) == null ? null : new AdMob(parameters);
		}
	}

	@NonNull
	private final String adUnit;

	@NonNull
	private final RewardedVideoAd video;

	@NonNull
	private final Set<Video.IVideo> listeners = new CopyOnWriteArraySet<>();

	private AdMob(@NonNull final Map<Integer, Object> parameters) {
		super("AdMob");
		adUnit = (String) parameters.get(Parameters.EKey.ADMOB_VIDEO_AD_UNIT);
		// The ad instance is bound to whichever activity the AdSystem holds at construction.
		video = MobileAds.getRewardedVideoAdInstance(GetAdSystem().GetActivity());
		video.setRewardedVideoAdListener(this);
	}

	@Override
	public void VideoAddListener(@NonNull final Video.IVideo listener) {
		listeners.add(listener);
	}

	@Override
	public void VideoRemoveListener(@NonNull final Video.IVideo listener) {
		listeners.remove(listener);
	}

	@Override
	public void VideoLoad() {
		// The ad is used on the main thread; the Video module loads it from the refresh's thread.
		Utils.RunOnUiThreadAsync(GetAdSystem().GetActivity(), new Runnable() {
			@Override
			public void run() {
				video.loadAd(adUnit, new AdRequest.Builder().build());
			}
		});
	}

	@Override
	public boolean VideoAvailable() {
		// This runs on the caller's thread and is not posted to the UI thread.
		return video.isLoaded();
	}

	@Override
	public void VideoShow() {
		Utils.RunOnUiThreadAsync(GetAdSystem().GetActivity(), new Runnable() {
			@Override
			public void run() {
				video.show();
			}
		});
	}

	@NonNull
	@Override
	public JSONObject GetParameters(JSONObject services) {
		// The ad unit is added under "Ad Unit" to the object that Utils.JSONEmptyIfNull returns,
		// and that same object is returned.
		services = Utils.JSONEmptyIfNull(services);
		Utils.JSONPut(services, "Ad Unit", adUnit);
		return services;
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		for (Video.IVideo listener : listeners)
			listener.OnVideoLoad(Parameters.EProviders.ADMOB);
	}

	@Override
	public void onRewardedVideoAdOpened() {
		for (Video.IVideo listener : listeners)
			listener.OnVideoOpen(Parameters.EProviders.ADMOB);
	}

	@Override
	public void onRewarded(final RewardItem reward) {
		// The reward's type and amount from the SDK are passed on unchanged.
		for (Video.IVideo listener : listeners)
			listener.OnVideoReward(Parameters.EProviders.ADMOB, reward.getType(), reward.getAmount());
	}

	@Override
	public void onRewardedVideoAdClosed() {
		for (Video.IVideo listener : listeners)
			listener.OnVideoClose(Parameters.EProviders.ADMOB);
	}

	/**
	 * Start, completion and leaving the app are not relayed to listeners.
	 */
	@Override
	public void onRewardedVideoStarted() {
	}

	@Override
	public void onRewardedVideoCompleted() {
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
	}

	/**
	 * A failed load reaches no listener, so listeners that wait for OnVideoLoad hear nothing.
	 */
	@Override
	public void onRewardedVideoAdFailedToLoad(final int errorCode) {
	}
}
