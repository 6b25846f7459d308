// Stand-in for the game's native library (see Game): the Communicator's listener in com.obvovel.adsystemnative.
package gamehost;

import com.obvovel.adsystemnative.Communicator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Communicator.class)
public class ShadowNativeCommunicator {
    @Implementation
    protected void nativeOnCommunicatorResponseReceived(long _this) {
        Game.record("Communicator.nativeOnCommunicatorResponseReceived", _this);
    }

    @Implementation
    protected void nativeOnCommunicatorResponseReceiveFailed(long _this) {
        Game.record("Communicator.nativeOnCommunicatorResponseReceiveFailed", _this);
    }

    @Implementation
    protected void nativeOnCommunicatorDeviceIdLoaded(long _this) {
        Game.record("Communicator.nativeOnCommunicatorDeviceIdLoaded", _this);
    }
}
