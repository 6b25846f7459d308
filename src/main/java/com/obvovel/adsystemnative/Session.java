/*
 * Turns session listener callbacks into native calls. Each outcome (updated, failed or canceled)
 * is forwarded with the handle from the constructor and a long unboxed from the caller's user
 * data. After Release sets the handle to 0, callbacks return without reaching native code.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@Keep
public class Session extends com.obvovel.adsystem.Session.Listener
{
    /**
     * Native handle. A value of 0 means released, and each callback checks it before doing
     * anything else.
     */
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
    protected void OnSessionUpdated(@NonNull String answer, @Nullable Object userData)
    {
        if(_this == 0) return;

        // The user data must be a boxed Long carrying a native value. Any other type throws
        // ClassCastException here, and null reaches native code as 0.
        long ptr = 0L;
        if (userData != null)
            ptr = (long)userData;

        nativeOnSessionUpdatedWithUserData(_this, answer, ptr);
    }

    @Override
    protected void OnSessionFailed(@NonNull Error error, @Nullable Object userData)
    {
        if(_this == 0) return;

        long ptr = 0L;
        if(userData != null)
            ptr = (long)userData;

        // Only the error's message crosses to native code. getMessage can return null, and that
        // null is passed along unchanged.
        nativeOnSessionFailedWithUserData(_this, error.getMessage(), ptr);
    }

    @Override
    protected void OnSessionCanceled(@Nullable Object userData)
    {
        if(_this == 0) return;

        // The user data is unboxed the same way as in OnSessionUpdated, with null becoming 0.
        long ptr = 0L;
        if(userData != null)
            ptr = (long)userData;

        nativeOnSessionCanceledWithUserData(_this, ptr);
    }

    native void nativeOnSessionUpdatedWithUserData(long __this, @NonNull String answer, long userData);
    native void nativeOnSessionFailedWithUserData(long __this, String error, long userData);
    native void nativeOnSessionCanceledWithUserData(long __this, long userData);
}
