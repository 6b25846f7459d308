/*
 * Forwards banner events from the Java ad system to native code, sending the stored native handle
 * and the provider as its int value with each call. The constructor sets the handle once, and
 * Release sets it to 0. After that, every callback returns without calling native code.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Banners.IBanners;
import com.obvovel.adsystem.Parameters.EProviders;

@Keep
public class Banners implements IBanners {

	/**
	 * Native handle passed back on every call; 0 marks the released state.
	 */
	private long _this;

	@Keep
	Banners(final long _this) {
		this._this = _this;
	}

	@Keep
	void Release() {
		_this = 0L;
	}

	@Override
	public void OnBannersOpen(@NonNull final EProviders provider) {
		// Guards against calling into native code after Release, so a late event is dropped
		// without notice.
		if (_this == 0L) {
			return;
		}
		nativeOnBannersOpen(_this, provider.asInt());
	}

	@Override
	public void OnBannersClose(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnBannersClose(_this, provider.asInt());
	}

	@Override
	public void OnBannersLoaded(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnBannersLoaded(_this, provider.asInt());
	}

	@Override
	public void OnBannersLoadFailed(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnBannersLoadFailed(_this, provider.asInt());
	}

	private native void nativeOnBannersOpen(long _this, int provider);
	private native void nativeOnBannersClose(long _this, int provider);
	private native void nativeOnBannersLoaded(long _this, int provider);
	private native void nativeOnBannersLoadFailed(long _this, int provider);
}
