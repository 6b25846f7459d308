// Stand-in for the game's native library (see Game): a session's listener in com.obvovel.adsystemnative.
package gamehost;

import com.obvovel.adsystemnative.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowNativeSession {
    @Implementation
    protected void nativeOnSessionUpdatedWithUserData(long __this, String answer, long userData) {
        Game.record("Session.nativeOnSessionUpdatedWithUserData", __this, answer, userData);
    }

    @Implementation
    protected void nativeOnSessionFailedWithUserData(long __this, String error, long userData) {
        Game.record("Session.nativeOnSessionFailedWithUserData", __this, error, userData);
    }

    @Implementation
    protected void nativeOnSessionCanceledWithUserData(long __this, long userData) {
        Game.record("Session.nativeOnSessionCanceledWithUserData", __this, userData);
    }
}
