/*
 * Sends offerwall show, hide and points-received events to native code, each with the provider as
 * an int and the handle set at construction. Release clears the handle, after which every callback
 * returns early.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Offerwalls.IOfferwalls;
import com.obvovel.adsystem.Parameters.EProviders;

@Keep
public class Offerwalls implements IOfferwalls {

	private long _this;

	@Keep
	Offerwalls(final long _this) {
		this._this = _this;
	}

	@Keep
	void Release() {
		_this = 0L;
	}

	@Override
	public void OnOfferwallsShow(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnOfferwallsShow(_this, provider.asInt());
	}

	@Override
	public void OnOfferwallsHide(@NonNull final EProviders provider) {
		if (_this == 0L) {
			return;
		}
		nativeOnOfferwallsHide(_this, provider.asInt());
	}

	@Override
	public void OnOfferwallsPointsReceived(@NonNull final EProviders provider,
	                                       final int points) {
		if (_this == 0L) {
			return;
		}
		// points is passed with no range check, so zero or negative values reach native code
		// unchanged.
		nativeOnOfferwallsPointsReceived(_this, provider.asInt(), points);
	}

	private native void nativeOnOfferwallsShow(long _this, int provider);
	private native void nativeOnOfferwallsHide(long _this, int provider);
	private native void nativeOnOfferwallsPointsReceived(long _this, int provider, int points);
}
