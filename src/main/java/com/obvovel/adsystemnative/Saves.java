/*
 * Forwards callbacks from the saves module to native code. Each forwarded call carries the native
 * handle that was passed to the constructor. The handle sits in _this. Once Release sets it to 0,
 * every callback returns before reaching native code, so events that arrive after Release are
 * dropped.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class Saves implements com.obvovel.adsystem.Saves.ISaves
{

    /**
     * A value of 0 means there is no native receiver, either because none was set or because
     * Release cleared it. Every callback tests this first.
     */
    @SuppressWarnings("unused")
    private long _this = 0;

    @Keep
    Saves(long __this)
    {
        _this = __this;
    }

    @Keep
    void Release()
    {
        _this = 0;
    }

    @Override
    public void OnSavesModuleReady()
    {
        if(_this == 0) return;
        nativeOnSavesModuleReady(_this);
    }

    @Override
    public void OnPlayerConnect(String id)
    {
        if(_this == 0) return;
        nativeOnPlayerConnect(_this, id);
    }

    @Override
    public void OnPlayerDisconnect()
    {
        if(_this == 0) return;
        nativeOnPlayerDisconnect(_this);
    }

    @Override
    public void OnPlayerConnectionError()
    {
        if(_this == 0) return;
        nativeOnPlayerConnectionError(_this);
    }

    @Override
    public void OnSavesConnectionError()
    {
        if(_this == 0) return;
        nativeOnSavesConnectionError(_this);
    }

    @Override
    public void OnSavesConflict(int type, @NonNull byte[] bytes, int conflictedBytesLen, @NonNull String date)
    {
        if(_this == 0) return;

        // The array and its length go to native code as separate values. conflictedBytesLen is
        // passed as given and is not checked against bytes.length here.
        nativeOnSavesConflict(_this, type, bytes, conflictedBytesLen, date);
    }

    @Override
    public void OnSavesStateChanged(@NonNull com.obvovel.adsystem.Saves.ESaveState state)
    {
        if(_this == 0) return;

        // Native code receives the int returned by asInt, not the enum object.
        nativeOnSavesStateChanged(_this, state.asInt());
    }

    private native void nativeOnSavesModuleReady(long __this);
    private native void nativeOnPlayerConnect(long __this, String id);
    private native void nativeOnPlayerDisconnect(long __this);
    private native void nativeOnPlayerConnectionError(long __this);
    private native void nativeOnSavesConnectionError(long __this);
    private native void nativeOnSavesStateChanged(long __this, int state);
    private native void nativeOnSavesConflict(long __this, int type, @NonNull byte[] cloudData, int len, @NonNull String last_sync_date);

}
