// Stand-in for the game's native library (see Game): a session's listener in com.obvovel.adsystemnative.
package gamehost;

import com.obvovel.adsystemnative.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowNativeSession {
    @Implementation
    protected void nativeOnSessionUpdatedWithUserData(long __this, String type, long tag) {
        Game.record("Session.nativeOnSessionUpdatedWithUserData", __this, type, tag);
    }

    @Implementation
    protected void nativeOnSessionFailedWithUserData(long __this, String error, long tag) {
        Game.record("Session.nativeOnSessionFailedWithUserData", __this, error, tag);
    }

    @Implementation
    protected void nativeOnSessionCanceledWithUserData(long __this, long tag) {
        Game.record("Session.nativeOnSessionCanceledWithUserData", __this, tag);
    }
}
