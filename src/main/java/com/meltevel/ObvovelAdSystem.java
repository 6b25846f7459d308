/*
 * Hands an AdSystem instance to native code through JNI.
 */
package com.meltevel;

import com.obvovel.adsystem.AdSystem;

public class ObvovelAdSystem {
    public static native void registerObvovelAdSystem(AdSystem adSystem);
}
