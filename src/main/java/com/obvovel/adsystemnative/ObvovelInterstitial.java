/*
 * Relays events of two interstitial flows to native code, a standard one and a Custom one, through
 * a handle set at construction. Both flows report five events: show, close with the pressed
 * button, a button error, reload, and removal with a reason. Enum arguments are sent as their int
 * values. Release is public here and zeroes the handle, after which every handler returns without
 * calling native code.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.ObvovelInterstitial.EButton;
import com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError;
import com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason;
import com.obvovel.adsystem.ObvovelInterstitial.IObvovelInterstitial;

@Keep
public class ObvovelInterstitial implements IObvovelInterstitial {

	/**
	 * Native handle; it becomes 0 after Release.
	 */
	private long _this;

	@Keep
	ObvovelInterstitial(final long _this) {
		this._this = _this;
	}

	@Keep
	public void Release() {
		_this = 0L;
	}

	@Override
	public void OnObvovelInterstitialShow() {
		if (_this == 0L) {
			return;
		}
		nativeOnObvovelInterstitialShow(_this);
	}

	@Override
	public void OnObvovelInterstitialClose(@NonNull final EButton button) {
		if (_this == 0L) {
			return;
		}
		// button.asInt() is the only button data that crosses to native code.
		nativeOnObvovelInterstitialClose(_this, button.asInt());
	}

	@Override
	public void OnObvovelInterstitialButtonWithError(@NonNull final EButton button, @NonNull final EInterstitialError error) {
		if (_this == 0L) {
			return;
		}
		// Button and error go as two separate ints in that order, matching the native signature.
		nativeOnObvovelInterstitialButtonWithError(_this, button.asInt(), error.asInt());
	}

	@Override
	public void OnObvovelInterstitialReloaded() {
		if (_this == 0L) {
			return;
		}
		nativeOnObvovelInterstitialReloaded(_this);
	}

	@Override
	public void OnObvovelInterstitialRemoved(@NonNull final ERemoveReason reason) {
		if (_this == 0L) {
			return;
		}
		// The removal reason is reduced to its int before the native call.
		nativeOnObvovelInterstitialRemoved(_this, reason.asInt());
	}

	@Override
	public void OnObvovelInterstitialCustomShow() {
		if (_this == 0L) {
			return;
		}
		// The Custom handlers mirror the standard ones one for one but call a separate set of
		// natives, so native code can tell the two flows apart.
		nativeOnObvovelInterstitialCustomShow(_this);
	}

	@Override
	public void OnObvovelInterstitialCustomClose(@NonNull final EButton button) {
		if (_this == 0L) {
			return;
		}
		nativeOnObvovelInterstitialCustomClose(_this, button.asInt());
	}

	@Override
	public void OnObvovelInterstitialCustomButtonWithError(@NonNull final EButton button, @NonNull final EInterstitialError error) {
		if (_this == 0L) {
			return;
		}
		// Same argument order as the standard button-error call: button first, then error.
		nativeOnObvovelInterstitialCustomButtonWithError(_this, button.asInt(), error.asInt());
	}

	@Override
	public void OnObvovelInterstitialCustomReloaded() {
		if (_this == 0L) {
			return;
		}
		nativeOnObvovelInterstitialCustomReloaded(_this);
	}

	@Override
	public void OnObvovelInterstitialCustomRemoved(@NonNull final ERemoveReason reason) {
		if (_this == 0L) {
			return;
		}
		nativeOnObvovelInterstitialCustomRemoved(_this, reason.asInt());
	}

	private native void nativeOnObvovelInterstitialShow(long _this);
	private native void nativeOnObvovelInterstitialClose(long _this, int button);
	private native void nativeOnObvovelInterstitialButtonWithError(long _this, int button, int error);
	private native void nativeOnObvovelInterstitialReloaded(long _this);
	private native void nativeOnObvovelInterstitialRemoved(long _this, int reason);

	private native void nativeOnObvovelInterstitialCustomShow(long _this);
	private native void nativeOnObvovelInterstitialCustomClose(long _this, int button);
	private native void nativeOnObvovelInterstitialCustomButtonWithError(long _this, int button, int error);
	private native void nativeOnObvovelInterstitialCustomReloaded(long _this);
	private native void nativeOnObvovelInterstitialCustomRemoved(long _this, int reason);
}
