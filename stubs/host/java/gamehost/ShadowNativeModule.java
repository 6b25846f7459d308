// Stand-in for the game's native library (see Game): the ad-system module the game implements in com.obvovel.adsystemnative.
package gamehost;

import com.obvovel.adsystemnative.Module;

import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Module.class)
public class ShadowNativeModule {
    @Implementation
    protected void nativeStart(long _this) {
        Game.record("Module.nativeStart", _this);
    }

    @Implementation
    protected void nativeRefresh(long _this, int requestId, JSONObject result) {
        Game.record("Module.nativeRefresh", _this, requestId, result);
    }

    @Implementation
    protected void nativeRefreshFailed(long _this, int requestId) {
        Game.record("Module.nativeRefreshFailed", _this, requestId);
    }

    @Implementation
    protected void nativeRefreshFromCache(long _this, JSONObject result, long serverTimestamp, long localTimestamp) {
        Game.record("Module.nativeRefreshFromCache", _this, result, serverTimestamp, localTimestamp);
    }

    @Implementation
    protected void nativeOnLanguageChanged(long _this, String language) {
        Game.record("Module.nativeOnLanguageChanged", _this, language);
    }

    @Implementation
    protected void nativeBuildRefreshQuery(long _this, int requestId, JSONObject query, boolean withParameters) {
        Game.record("Module.nativeBuildRefreshQuery", _this, requestId, query, withParameters);
    }
}
