/*
 * A request listener that forwards request outcomes to native code, using a handle set at
 * construction: canceled, received, validation failed, validated and failed. Received and
 * validation-failed responses arrive as a pair and are split into two strings. OnResponseReceived
 * returns native code's boolean, or false once Release has zeroed the handle. Failures are mapped
 * from their cause to an ECode before crossing.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.obvovel.adsystem.Request.ECode;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Keep
public class Request extends com.obvovel.adsystem.Request.Listener {

	private long _this;

	@Keep
	public Request(final long _this) {
		this._this = _this;
	}

	@Keep
	public void Release() {
		_this = 0L;
	}

	@Override
	protected void OnRequestCanceled() {
		if (_this == 0L) {
			return;
		}
		nativeOnRequestCanceled(_this);
	}

	@Override
	protected boolean OnResponseReceived(@NonNull final Pair<String, String> response) {
		if (_this == 0L) {
			return false;
		}
		// response.first goes as the answer and response.second as its Content-Hash, matching the
		// native parameter order.
		return nativeOnResponseReceived(_this, response.first, response.second);
	}

	@Override
	protected void OnResponseValidationFailed(@NonNull final Pair<String, String> response) {
		if (_this == 0L) {
			return;
		}
		nativeOnResponseValidationFailed(_this, response.first, response.second);
	}

	@Override
	protected void OnResponseValidated(@NonNull final String response) {
		if (_this == 0L) {
			return;
		}
		nativeOnResponseValidated(_this, response);
	}

	@Override
	protected void OnRequestFailed(@NonNull final Error error) {
		if (_this == 0L) {
			return;
		}

		final Throwable t = error.getCause();
		// UNKNOWN stays when the cause is null or is not an IOException of any kind.
		ECode code = ECode.UNKNOWN;

		// Order matters because UnknownHostException and SocketTimeoutException are IOException
		// subclasses. The generic IOException test must come last, e.g. a timeout yields TIMEOUT
		// rather than CANNOT_CONNECT.
		if (t instanceof UnknownHostException) {
			code = ECode.UNRESOLVED_HOST;
		} else if (t instanceof SocketTimeoutException) {
			code = ECode.TIMEOUT;
		} else if (t instanceof IOException) {
			code = ECode.CANNOT_CONNECT;
		}
		// The mapped code's int value and the error's message are forwarded together.
		nativeOnRequestFailed(_this, code.asInt(), error.getMessage());
	}

	native void nativeOnRequestCanceled(long _this);
	native boolean nativeOnResponseReceived(long _this, String response, String hash);
	native void nativeOnResponseValidationFailed(long _this, String response, String hash);
	native void nativeOnResponseValidated(long _this, String response);
	native void nativeOnRequestFailed(long _this, int code, String message);
}
