/*
 * Bridges interstitial-ad events to native code: load started, completed or failed, shown and
 * hidden. Each carries the provider as its int value and the native handle set at construction.
 * Release clears the handle to 0, and once it is cleared each handler returns early, so later
 * events are dropped.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Interstitials.IInterstitials;
import com.obvovel.adsystem.Parameters.EProviders;

@Keep
public class Interstitials implements IInterstitials {

	/**
	 * Native handle; 0 is the released state that every handler checks.
	 */
	private long _this;

	@Keep
	Interstitials(final long _this) {
		this._this = _this;
	}

	@Keep
	void Release() {
		_this = 0L;
	}

	@Override
	public void OnInterstitialsLoadStarted(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		// Native code receives provider.asInt(), so the enum's int values and the native numbering
		// must stay in step.
		nativeOnInterstitialsLoadStarted(_this, provider.asInt());
	}

	@Override
	public void OnInterstitialsLoadCompleted(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnInterstitialsLoadCompleted(_this, provider.asInt());
	}

	@Override
	public void OnInterstitialsLoadFailed(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnInterstitialsLoadFailed(_this, provider.asInt());
	}

	@Override
	public void OnInterstitialsShow(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnInterstitialsShow(_this, provider.asInt());
	}

	@Override
	public void OnInterstitialsHide(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnInterstitialsHide(_this, provider.asInt());
	}

	private native void nativeOnInterstitialsLoadStarted(long _this, int provider);
	private native void nativeOnInterstitialsLoadCompleted(long _this, int provider);
	private native void nativeOnInterstitialsLoadFailed(long _this, int provider);
	private native void nativeOnInterstitialsShow(long _this, int provider);
	private native void nativeOnInterstitialsHide(long _this, int provider);
}
