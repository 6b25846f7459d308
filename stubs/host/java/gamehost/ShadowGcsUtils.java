// Stand-in for the game's native library (see Game): the calls back of com.obvovel.gcs.Utils.
package gamehost;

import com.obvovel.gcs.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowGcsUtils {
    @Implementation
    protected static void Init() {
        Game.record("gcs.Init");
    }

    @Implementation
    protected static void OnInternetConnected() {
        Game.record("gcs.OnInternetConnected");
    }

    @Implementation
    protected static void OnInternetDisconnected() {
        Game.record("gcs.OnInternetDisconnected");
    }

    @Implementation
    protected static void OnFinish(long listener, int request) {
        Game.record("gcs.OnFinish", listener, request);
    }

    @Implementation
    protected static void OnFail(long listener, int request, int errorCode) {
        Game.record("gcs.OnFail", listener, request, errorCode);
    }

    @Implementation
    protected static void OnRegisterProgress(long listener, int request, long currentSize, long totalSize) {
        Game.record("gcs.OnRegisterProgress", listener, request, currentSize, totalSize);
    }

    @Implementation
    protected static void OnRequestSuccess(long listener, String data, String token) {
        Game.record("gcs.OnRequestSuccess", listener, data, token);
    }

    @Implementation
    protected static void OnRequestFail(long listener, String error, int errorCode) {
        Game.record("gcs.OnRequestFail", listener, error, errorCode);
    }

    @Implementation
    protected static void OnRunnable() {
        Game.record("gcs.OnRunnable");
    }

    @Implementation
    protected static void OnInternetConnectionCheck(boolean result) {
        Game.record("gcs.OnInternetConnectionCheck", result);
    }

    @Implementation
    protected static void OnPushNotificationAction(String message, String action) {
        Game.record("gcs.OnPushNotificationAction", message, action);
    }
}
