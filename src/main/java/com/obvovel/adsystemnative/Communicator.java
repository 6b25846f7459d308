/*
 * Relays three communicator events to native code through a stored handle: response received,
 * response receive failed and device id loaded. Release sets the handle to 0, and from then on
 * each callback returns without forwarding.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

import com.obvovel.adsystem.Communicator.ICommunicator;

@Keep
public class Communicator implements ICommunicator {

	private long _this;

	@Keep
	Communicator(final long _this) {
		this._this = _this;
	}

	@Keep
	void Release() {
		_this = 0L;
	}

	@Override
	public void OnCommunicatorResponseReceived() {
		// A zero handle means Release has run, so the event is dropped.
		if (_this == 0L) {
			return;
		}
		nativeOnCommunicatorResponseReceived(_this);
	}

	@Override
	public void OnCommunicatorResponseReceiveFailed() {
		if (_this == 0L) {
			return;
		}
		nativeOnCommunicatorResponseReceiveFailed(_this);
	}

	@Override
	public void OnCommunicatorDeviceIdLoaded() {
		if (_this == 0L) {
			return;
		}
		nativeOnCommunicatorDeviceIdLoaded(_this);
	}

	private native void nativeOnCommunicatorResponseReceived(long _this);
	private native void nativeOnCommunicatorResponseReceiveFailed(long _this);
	private native void nativeOnCommunicatorDeviceIdLoaded(long _this);
}
