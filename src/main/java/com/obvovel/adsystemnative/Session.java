package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Session listener that forwards to the native handle in _this; a zero handle, set by Release,
 * drops every event.
 */
@Keep
public class Session extends com.obvovel.adsystem.Session.Listener
{
    private long _this = 0L;

    @Keep
    public Session(long __this)
    {
        this._this = __this;
    }

    @Keep
    public void Release() {
        _this = 0L;
    }

    @Override
    protected void OnSessionUpdated(@NonNull String type, @Nullable Object tag)
    {
        if(_this == 0) return;

        // The tag must be a boxed Long carrying native user data. Any other type throws
        // ClassCastException here, and a null tag reaches native code as 0.
        long ptr = 0L;
        if (tag != null)
            ptr = (long)tag;

        nativeOnSessionUpdatedWithUserData(_this, type, ptr);
    }

    @Override
    protected void OnSessionFailed(@NonNull Error error, @Nullable Object tag)
    {
        if(_this == 0) return;

        long ptr = 0L;
        if(tag != null)
            ptr = (long)tag;

        nativeOnSessionFailedWithUserData(_this, error.getMessage(), ptr);
    }

    @Override
    protected void OnSessionCanceled(@Nullable Object tag)
    {
        if(_this == 0) return;

        long ptr = 0L;
        if(tag != null)
            ptr = (long)tag;

        nativeOnSessionCanceledWithUserData(_this, ptr);
    }

    native void nativeOnSessionUpdatedWithUserData(long __this, @NonNull String type, long tag);
    native void nativeOnSessionFailedWithUserData(long __this, String error, long tag);
    native void nativeOnSessionCanceledWithUserData(long __this, long tag);
}
