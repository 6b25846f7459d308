/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.obvovel.bakeacake;

public final class Manifest {
    public static final class permission {
        /**
         * The name is the package name followed by ".permission.C2D_MESSAGE".
         */
        public static final java.lang.String C2D_MESSAGE="com.obvovel.bakeacake.permission.C2D_MESSAGE";
    }
}
