/*
 * Forwards offerwall load results to native code through a stored handle: the offer count on
 * success, or a bare failure. Once Release sets the handle to 0, both callbacks return at once.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

import com.obvovel.adsystem.ObvovelOfferwall.IObvovelOfferwall;

@Keep
public class ObvovelOfferwall implements IObvovelOfferwall {

	private long _this;

	@Keep
	ObvovelOfferwall(final long _this) {
		this._this = _this;
	}

	@Keep
	public void Release() {
		_this = 0L;
	}

	@Override
	public void OnObvovelOfferwallLoaded(final int offersCount) {
		if (_this == 0L) {
			return;
		}
		// offersCount is passed as is, so a count of zero is forwarded like any other.
		nativeOnObvovelOfferwallLoaded(_this, offersCount);
	}

	@Override
	public void OnObvovelOfferwallLoadFailed() {
		if (_this == 0L) {
			return;
		}
		nativeOnObvovelOfferwallLoadFailed(_this);
	}

	private native void nativeOnObvovelOfferwallLoaded(long _this, int offersCount);
	private native void nativeOnObvovelOfferwallLoadFailed(long _this);
}
