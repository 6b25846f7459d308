// Stand-in for the game's native library (see Game): the interstitial's listener in com.obvovel.adsystemnative.
package gamehost;

import com.obvovel.adsystemnative.ObvovelInterstitial;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ObvovelInterstitial.class)
public class ShadowNativeObvovelInterstitial {
    @Implementation
    protected void nativeOnObvovelInterstitialShow(long _this) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialShow", _this);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialClose(long _this, int button) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialClose", _this, button);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialButtonWithError(long _this, int button, int error) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialButtonWithError", _this, button, error);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialReloaded(long _this) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialReloaded", _this);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialRemoved(long _this, int reason) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialRemoved", _this, reason);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialCustomShow(long _this) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialCustomShow", _this);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialCustomClose(long _this, int button) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialCustomClose", _this, button);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialCustomButtonWithError(long _this, int button, int error) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialCustomButtonWithError", _this, button, error);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialCustomReloaded(long _this) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialCustomReloaded", _this);
    }

    @Implementation
    protected void nativeOnObvovelInterstitialCustomRemoved(long _this, int reason) {
        Game.record("ObvovelInterstitial.nativeOnObvovelInterstitialCustomRemoved", _this, reason);
    }
}
