// Stand-in for the game's native library (see Game): the rewarded video's listener in com.obvovel.adsystemnative.
package gamehost;

import com.obvovel.adsystemnative.Video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed native callback only records its arguments in Game; no native game code runs.
 */
@Implements(Video.class)
public class ShadowNativeVideo {
    @Implementation
    protected void nativeOnVideoLoad(long __this) {
        Game.record("Video.nativeOnVideoLoad", __this);
    }

    @Implementation
    protected void nativeOnVideoOpen(long __this) {
        Game.record("Video.nativeOnVideoOpen", __this);
    }

    @Implementation
    protected void nativeOnVideoClose(long __this) {
        Game.record("Video.nativeOnVideoClose", __this);
    }

    @Implementation
    protected void nativeOnVideoReward(long __this, String rewardType, int rewardAmount) {
        Game.record("Video.nativeOnVideoReward", __this, rewardType, rewardAmount);
    }
}
