/*
 * Relays reward video ad events to native code through the handle stored at construction. Every
 * callback drops its provider argument, so native code receives only the handle plus, for rewards,
 * the reward values. After Release zeroes the handle, events are ignored.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

//! Reward video's statuses listener
@Keep
public class Video implements com.obvovel.adsystem.Video.IVideo
{
    //For native part
    @SuppressWarnings("unused")
    private long _this = 0;

    @Keep
    Video(long __this)
    {
        _this = __this;
    }

    @Keep
    void Release()
    {
        // Zeroing the handle makes each later callback return before any native call.
        _this = 0;
    }

    //! Video ad loaded
    @Override
    public void OnVideoLoad(@NonNull Parameters.EProviders provider)
    {
        if(_this == 0) return;

        nativeOnVideoLoad(_this);
    }

    //! Video ad opened
    @Override
    public void OnVideoOpen(@NonNull Parameters.EProviders provider)
    {
        if(_this == 0) return;

        nativeOnVideoOpen(_this);
    }

    //! Video ad closed
    @Override
    public void OnVideoClose(@NonNull Parameters.EProviders provider)
    {
        if(_this == 0) return;

        nativeOnVideoClose(_this);
    }

    //! Video ad reward
    @Override
    public void OnVideoReward(@NonNull Parameters.EProviders provider, String rewardType, int rewardAmount)
    {
        if(_this == 0) return;

        // rewardType and rewardAmount pass through unchanged. rewardType has no @NonNull, so it
        // may reach native code as null.
        nativeOnVideoReward(_this, rewardType, rewardAmount);
    }

    private native void nativeOnVideoLoad(long __this);
    private native void nativeOnVideoOpen(long __this);
    private native void nativeOnVideoClose(long __this);
    private native void nativeOnVideoReward(long __this, String rewardType, int rewardAmount);
}
