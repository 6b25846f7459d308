// Stand-in for the Facebook SDK (see GraphRequest).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }
}
