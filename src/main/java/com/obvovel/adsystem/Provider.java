/*
 * Keeps two class-wide maps, all behind static synchronized methods. factories is filled once, by
 * reflection, in DEFAULT_PROVIDERS order, which the LinkedHashMap preserves. built caches each
 * provider by name for the current AdSystem instance and is cleared when that instance changes. A
 * newly built provider is given the device id if one is known, and is subscribed to AdSystem
 * notifications if it implements them. BuildAll then filters the built providers by the requested
 * type.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the ad providers of com.obvovel.adproviders. Each provider class registers its Factory by its
 * name; BuildAll builds each provider once for the AdSystem in use and hands the built ones on later calls.
 */
@Keep
public abstract class Provider {

    @Keep
    public interface Factory {
        @Nullable Provider Build(@NonNull Map<Integer, Object> parameters, int flags);
    }

    /**
     * Each name is looked up as com.obvovel.adproviders.<name>$Factory.
     */
    private static final String[] DEFAULT_PROVIDERS = { "Tune", "AdMob" };
    @NonNull private static final Map<String, Factory> factories = new LinkedHashMap<>();
    @NonNull private static final Map<String, Provider> built = new LinkedHashMap<>();
    @Nullable private static AdSystem builtFor = null;

    @NonNull private final String name;

    protected Provider(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String GetName() {
        return name;
    }

    @NonNull
    public AdSystem GetAdSystem() {
        return AdSystem.GetInstance();
    }

    protected boolean IsInDebugMode() {
        return GetAdSystem().IsInDebugMode();
    }

    public boolean RespondsTo(@NonNull String provider) {
        // Trims and ignores case, so " admob " matches "AdMob".
        return provider.trim().equalsIgnoreCase(name);
    }

    @NonNull
    public abstract JSONObject GetParameters(@Nullable JSONObject services);

    protected void OnDeviceIdGenerated(@NonNull String id) {}

    static synchronized void RegisterDefault() {
        // Once any factory is registered, later calls return without doing anything.
        if (!factories.isEmpty())
            return;
        for (String name : DEFAULT_PROVIDERS) {
            try {
                // The provider classes may be package-private, so their factories are reached by reflection.
                Constructor<?> constructor = Class.forName("com.obvovel.adproviders." + name + "$Factory").getDeclaredConstructor();
                constructor.setAccessible(true);
                factories.put(name, (Factory) constructor.newInstance());
            } catch (ReflectiveOperationException ignore) {
                // A provider that is not part of the build is skipped.
            }
        }
    }

    @NonNull
    static synchronized <T> List<T> BuildAll(int flags, @NonNull Map<Integer, Object> settings, @NonNull Class<T> type) {
        AdSystem adSystem = AdSystem.GetInstance();
        // Compares by identity, so a new AdSystem instance drops every provider built for the old
        // one.
        if (builtFor != adSystem) {
            built.clear();
            builtFor = adSystem;
        }
        List<T> result = new ArrayList<>();
        for (Map.Entry<String, Factory> factory : factories.entrySet()) {
            // A cached provider is reused, so flags and settings matter only on its first build.
            Provider provider = built.get(factory.getKey());
            if (provider == null) {
                provider = factory.getValue().Build(settings, flags);
                // A null result is not cached, so the factory is asked again on the next call.
                if (provider == null)
                    continue;
                built.put(factory.getKey(), provider);
                if (Device.DEVICE_ID != null)
                    provider.OnDeviceIdGenerated(Device.DEVICE_ID);
                if (provider instanceof AdSystem.IAdSystemNotification)
                    adSystem.AddListener((AdSystem.IAdSystemNotification) provider);
            }
            // Only providers of the requested type are returned, while every provider built stays
            // cached.
            if (type.isInstance(provider))
                result.add(type.cast(provider));
        }
        return result;
    }

    /**
     * Reaches only providers already built; later ones get the id when they are built.
     */
    static synchronized void DeviceIdGenerated(@NonNull String id) {
        for (Provider provider : built.values())
            provider.OnDeviceIdGenerated(id);
    }
}
