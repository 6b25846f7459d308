/*
 * A Module subclass that forwards its lifecycle and refresh hooks to native code, using a handle
 * kept beside the base Module state. The constructor stores the handle before calling PostInit, so
 * the handle is already set when PostInit runs. Release runs the base release first and then
 * clears the handle. After that the hooks do nothing, and BuildRefreshQuery returns the query
 * unchanged.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONObject;

@Keep
public final class Module extends com.obvovel.adsystem.Module {

	private long _this;

	@Keep
	public Module(long _this,
	              final com.obvovel.adsystem.Communicator communicator,
	              final String name) {
		// Java requires super to run first, so the handle is still 0 during the base constructor,
		// and any hook triggered from there is dropped.
		super(communicator, name);
		this._this = _this;
		PostInit();
	}

	@Override
	@Keep
	public void Release() {
		super.Release();
		_this = 0L;
	}

	@Override
	protected void Start() {
		if (_this == 0L) {
			return;
		}
		nativeStart(_this);
	}

	@Override
	protected void Refresh(final int requestId, @NonNull final JSONObject result) {
		if (_this == 0L) {
			return;
		}
		nativeRefresh(_this, requestId, result);
	}

	@Override
	protected void RefreshFailed(final int requestId) {
		if (_this == 0L) {
			return;
		}
		nativeRefreshFailed(_this, requestId);
	}

	@Override
	protected void RefreshFromCache(@NonNull final JSONObject result,
	                                final long serverTimestamp, final long localTimestamp) {
		if (_this == 0L) {
			return;
		}
		// Both timestamps are forwarded unchanged.
		nativeRefreshFromCache(_this, result, serverTimestamp, localTimestamp);
	}

	@Override
	protected void OnLanguageChanged(@NonNull final String language) {
		if (_this == 0L) {
			return;
		}
		nativeOnLanguageChanged(_this, language);
	}

	@Override
	@NonNull
	protected JSONObject BuildRefreshQuery(final int requestId, @NonNull final JSONObject query, final boolean withParameters) {
		if (_this == 0L) {
			return query;
		}
		// Native code gets the same JSONObject that is returned afterwards. Any changes it makes
		// must be made in place on query, whether or not the native call ran.
		nativeBuildRefreshQuery(_this, requestId, query, withParameters);
		return query;
	}

	native void nativeStart(long _this);
	native void nativeRefresh(long _this, int requestId, JSONObject result);
	native void nativeRefreshFailed(long _this, int requestId);
	native void nativeRefreshFromCache(long _this, JSONObject result, long serverTimestamp, long localTimestamp);
	native void nativeOnLanguageChanged(long _this, String language);
	native void nativeBuildRefreshQuery(long _this, int requestId, JSONObject query, boolean withParameters);
}
