// Stand-in for the game's native library (see Game): the player's info, and purchases, which the game
// accepts and consumes through the activity's obvovelConsumePurchase.
package gamehost;

import com.meltevel.MainActivityBase;
import com.meltevel.ObvovelAssistant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ObvovelAssistant.class)
public class ShadowObvovelAssistant {
    @Implementation
    protected static void setPlayerInfo(String id, String name) {
        Game.record("setPlayerInfo", id, name);
    }

    @Implementation
    protected static void sendBuyCommand(String name, String token, boolean restoration) {
        Game.record("sendBuyCommand", name, token, restoration);
        ((MainActivityBase) Game.adSystem.GetActivity()).obvovelConsumePurchase(name, token, restoration);
    }
}
