/*
 * Logs each message under the caller's tag and passes it to native code through JNI. General
 * messages carry a name and a parameter, and purchases carry price, currency, order JSON and
 * signature.
 */
package com.meltevel;

import android.util.Log;

public class NativeBridgeCallback {
    public static void messageReceived(String tag, String messageName, String messageParam) {
        Log.d(tag, "NativeBridgeCallback.messageReceived: " + messageName + " " + messageParam);
        nativeMessageReceived(messageName, messageParam);
    }

    public static void purchaseMessageReceived(String tag, String price, String currency, String originalJson, String signature) {
        // The signature goes to native code but is left out of the log line.
        Log.d(tag, "NativeBridgeCallback.purchaseMessageReceived: " + price + " " + currency + " " + originalJson);
        nativePurchaseMessageReceived(price, currency, originalJson, signature);
    }

    private static native void nativeMessageReceived(String messageName, String messageParam);
    private static native void nativePurchaseMessageReceived(String price, String currency, String originalJson, String signature);
}
