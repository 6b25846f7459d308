/*
 * Forwards friend-related results to native code: invite responses, progress data and challenger
 * lists, plus a failure event for each. Every call carries the caller's request id and the stored
 * native handle. Invite statuses are rewritten from enum to int before crossing, while progress
 * bytes and challenger arrays pass through as received. Release zeroes the handle, and every
 * callback then returns without touching native code.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Friends.EInviteStatus;
import com.obvovel.adsystem.Friends.IFriends;

import java.util.HashMap;
import java.util.Map;

@Keep
public class Friends implements IFriends {

	private long _this = 0L;

	@Keep
	Friends(final long _this) {
		this._this = _this;
	}

	@Keep
	void Release() {
		_this = 0L;
	}

	@Override
	public void OnFriendsInviteFailed(final int requestId) {
		if (_this == 0L) {
			return;
		}
		nativeOnFriendsInviteFailed(_this, requestId);
	}

	@Override
	public void OnFriendsInviteResponseReceived(final int requestId,
	                                            @NonNull final Map<String, EInviteStatus> friends) {
		if (_this == 0L) {
			return;
		}
		// Builds a new map of key to int status so native code only sees Integer values. An empty
		// friends map yields an empty map. A null status value would throw at asInt before
		// anything is forwarded.
		final Map<String, Integer> converted = new HashMap<>();
		for (final Map.Entry<String, EInviteStatus> entry : friends.entrySet()) {
			converted.put(entry.getKey(), entry.getValue().asInt());
		}
		nativeOnFriendsInviteResponseReceived(_this, requestId, converted);
	}

	@Override
	public void OnFriendsProgressFailed(final int requestId) {
		if (_this == 0L) {
			return;
		}
		nativeOnFriendsProgressFailed(_this, requestId);
	}

	@Override
	public void OnFriendsProgressReceived(final int requestId,
	                                      @NonNull final Map<String, byte[]> progress) {
		if (_this == 0L) {
			return;
		}
		// The same map and byte arrays received here are handed to native code; no copy is made in
		// this method.
		nativeOnFriendsProgressReceived(_this, requestId, progress);
	}

	@Override
	public void OnFriendsChallengersFailed(final int requestId) {
		if (_this == 0L) {
			return;
		}
		nativeOnFriendsChallengersFailed(_this, requestId);
	}

	@Override
	public void OnFriendsChallengersReceived(final int requestId, final @NonNull String[] challengers) {
		if (_this == 0L) {
			return;
		}
		// The challengers array is passed through as received, with no filtering or copying.
		nativeOnFriendsChallengersReceived(_this, requestId, challengers);
	}

	native void nativeOnFriendsChallengersFailed(long _this, int requestId);
	native void nativeOnFriendsChallengersReceived(long _this, int requestId, String[] challengers);
	native void nativeOnFriendsInviteFailed(long _this, int requestId);
	native void nativeOnFriendsInviteResponseReceived(long _this,
	                                                  int requestId,
	                                                  Map<String, Integer> friends);
	native void nativeOnFriendsProgressFailed(long _this, int requestId);
	native void nativeOnFriendsProgressReceived(long _this,
	                                            int requestId,
	                                            Map<String, byte[]> progress);
}
