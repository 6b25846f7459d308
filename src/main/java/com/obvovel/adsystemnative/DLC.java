/*
 * Passes DLC list events and per-file update events from Java to native code, each with the native
 * handle stored at construction. File events carry the file id plus one of: a size, progress
 * counts, a completed file path, an error code or an up-to-date flag. The error enum crosses as
 * its int value. Once Release zeroes the handle, every callback returns early and native code is
 * no longer reached.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.DLC.EDlcError;
import com.obvovel.adsystem.DLC.IDLC;

@Keep
public class DLC implements IDLC {

	/**
	 * Handle supplied at construction; this class only reads it, and Release clears it.
	 */
	private long _this;

	@Keep
	DLC(final long _this) {
		this._this = _this;
	}

	@Keep
	void Release() {
		_this = 0L;
	}

	@Override
	public void OnDlcListUpdated() {
		if (_this == 0L) {
			return;
		}
		nativeOnDlcListUpdated(_this);
	}

	@Override
	public void OnDlcListLoadedFromCache() {
		if (_this == 0L) {
			return;
		}
		nativeOnDlcListLoadedFromCache(_this);
	}

	@Override
	public void OnDlcFileUpdateStart(final int fileId, final long size) {
		if (_this == 0L) {
			return;
		}
		// size is forwarded as given; nothing here checks it against later progress totals.
		nativeOnDlcFileUpdateStart(_this, fileId, size);
	}

	@Override
	public void OnDlcFileUpdateProgress(final int fileId, final long downloaded, final long total) {
		if (_this == 0L) {
			return;
		}
		// downloaded and total cross as raw counts, e.g. 512 of 2048 is sent as those two longs
		// rather than as a ratio.
		nativeOnDlcFileUpdateProgress(_this, fileId, downloaded, total);
	}

	@Override
	public void OnDlcFileUpdateComplete(final int fileId, @NonNull final String filePath) {
		if (_this == 0L) {
			return;
		}
		nativeOnDlcFileUpdateComplete(_this, fileId, filePath);
	}

	@Override
	public void OnDlcFileUpdateCanceled(final int fileId) {
		if (_this == 0L) {
			return;
		}
		nativeOnDlcFileUpdateCanceled(_this, fileId);
	}

	@Override
	public void OnDlcFileUpdateFailed(final int fileId, @NonNull final EDlcError error) {
		if (_this == 0L) {
			return;
		}
		// Only the int form of the error, from asInt, reaches native code.
		nativeOnDlcFileUpdateFailed(_this, fileId, error.asInt());
	}

	@Override
	public void OnDlcFileUpdateUpToDate(final int fileId) {
		if (_this == 0L) {
			return;
		}
		nativeOnDlcFileUpdateUpToDate(_this, fileId);
	}

	@Override
	public void OnDlcIsFileUpToDate(final int fileId, final boolean upToDate) {
		if (_this == 0L) {
			return;
		}
		nativeOnDlcIsFileUpToDate(_this, fileId, upToDate);
	}

	private native void nativeOnDlcListUpdated(long _this);
	private native void nativeOnDlcListLoadedFromCache(long _this);
	private native void nativeOnDlcFileUpdateStart(long _this, int fileId, long size);
	private native void nativeOnDlcFileUpdateProgress(long _this, int fileId, long downloaded, long total);
	private native void nativeOnDlcFileUpdateComplete(long _this, int fileId, String filePath);
	private native void nativeOnDlcFileUpdateCanceled(long _this, int fileId);
	private native void nativeOnDlcFileUpdateFailed(long _this, int fileId, int code);
	private native void nativeOnDlcFileUpdateUpToDate(long _this, int fileId);
	private native void nativeOnDlcIsFileUpToDate(long _this, int fileId, boolean upToDate);
}
