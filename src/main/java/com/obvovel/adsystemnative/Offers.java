/*
 * Forwards offer events to native code through a handle stored at construction: updates with id,
 * position, total and URL, plus advance and expiry events. After Release sets the handle to 0,
 * each callback does nothing.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Offers.IOffers;

@Keep
public class Offers implements IOffers {

	private long _this = 0L;

	@Keep
	Offers(final long _this) {
		this._this = _this;
	}

	@Keep
	public void Release() {
		_this = 0L;
	}

	@Override
	public void OnOffersUpdate(int offerId, int index, int total, @NonNull String url) {
		if (_this == 0L) {
			return;
		}
		// index is not checked against total here; both are forwarded as given.
		nativeOnOffersUpdate(_this, offerId, index, total, url);
	}

	@Override
	public void OnOffersUpdateNext(int offerId, int index) {
		if (_this == 0L) {
			return;
		}
		// Only the offer id and index are sent; no total or URL comes with the advance event.
		nativeOnOffersUpdateNext(_this, offerId, index);
	}

	@Override
	public void OnOffersExpired() {
		if (_this == 0L) {
			return;
		}
		nativeOnOffersExpired(_this);
	}

	native void nativeOnOffersUpdate(long _this, int offerId, int index, int total, String url);
	native void nativeOnOffersUpdateNext(long _this, int offerId, int index);
	native void nativeOnOffersExpired(long _this);
}
