// Stand-in for the game's native library (see Game): the bridge messages the app sends to the game.
package gamehost;

import com.meltevel.NativeBridgeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridgeCallback.class)
public class ShadowNativeBridgeCallback {
    @Implementation
    protected static void nativeMessageReceived(String messageName, String messageParam) {
        Game.record("messageReceived", messageName, messageParam);
    }

    @Implementation
    protected static void nativePurchaseMessageReceived(String price, String currency, String originalJson, String signature) {
        Game.record("purchaseMessageReceived", price, currency, originalJson, signature);
    }
}
