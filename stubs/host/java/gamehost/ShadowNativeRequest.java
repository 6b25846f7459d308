// Stand-in for the game's native library (see Game): a request's listener in com.obvovel.adsystemnative; the game
// takes every answer on to validation.
package gamehost;

import com.obvovel.adsystemnative.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Request.class)
public class ShadowNativeRequest {
    @Implementation
    protected void nativeOnRequestCanceled(long _this) {
        Game.record("Request.nativeOnRequestCanceled", _this);
    }

    @Implementation
    protected boolean nativeOnResponseReceived(long _this, String response, String hash) {
        Game.record("Request.nativeOnResponseReceived", _this, response, hash);
        return true;
    }

    @Implementation
    protected void nativeOnResponseValidationFailed(long _this, String response, String hash) {
        Game.record("Request.nativeOnResponseValidationFailed", _this, response, hash);
    }

    @Implementation
    protected void nativeOnResponseValidated(long _this, String response) {
        Game.record("Request.nativeOnResponseValidated", _this, response);
    }

    @Implementation
    protected void nativeOnRequestFailed(long _this, int code, String message) {
        Game.record("Request.nativeOnRequestFailed", _this, code, message);
    }
}
