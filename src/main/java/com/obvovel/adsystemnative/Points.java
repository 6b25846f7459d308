/*
 * Passes points-received events to native code and returns its boolean result. Once Release zeroes
 * the handle, the callback returns false without calling native code.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

import com.obvovel.adsystem.Points.IPoints;

@Keep
public class Points implements IPoints {

	private long _this = 0L;

	@Keep
	Points(final long _this) {
		this._this = _this;
	}

	@Keep
	void Release() {
		_this = 0L;
	}

	@Override
	public boolean OnPointsReceived(final String nick, final int delta, final int points) {
		if (this._this == 0L) {
			return false;
		}
		return nativeOnPointsReceived(_this, nick, delta, points);
	}

	native boolean nativeOnPointsReceived(long _this, String nick, int delta, int points);
}
