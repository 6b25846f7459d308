package com.obvovel.adsystem;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;


/**
 * The device's values that the ad server is told of. Init reads them; the advertising id is read off the
 * main thread, and the runnable follows on the main thread.
 */
class Device {
    @NonNull static String LOCALE_LANG = Locale.getDefault().getLanguage();
    @Nullable static String DEVICE_ID = null;
    @Nullable static volatile String ADVERTISING_ID = null;
    @NonNull static AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;

    static void Init(@NonNull AdSystem adSystem, @NonNull final Activity activity, @NonNull AdSystem.EMarket market, @NonNull final Runnable onAdvertisingId) {
        LOCALE_LANG = Locale.getDefault().getLanguage();
        MARKET = market;
        final ContentResolver resolver = activity.getContentResolver();
        DEVICE_ID = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        if (DEVICE_ID != null)
            Provider.DeviceIdGenerated(DEVICE_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ADVERTISING_ID = Settings.Secure.getString(resolver, "advertising_id");
                activity.runOnUiThread(onAdvertisingId);
            }
        }).start();
    }
}
