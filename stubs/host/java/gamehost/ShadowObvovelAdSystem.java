// Stand-in for the game's native library (see Game): the game keeps the AdSystem the app hands it.
package gamehost;

import com.meltevel.ObvovelAdSystem;
import com.obvovel.adsystem.AdSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ObvovelAdSystem.class)
public class ShadowObvovelAdSystem {
    @Implementation
    protected static void registerObvovelAdSystem(AdSystem adSystem) {
        Game.adSystem = adSystem;
        Game.record("registerObvovelAdSystem", adSystem.getClass().getSimpleName());
    }
}
