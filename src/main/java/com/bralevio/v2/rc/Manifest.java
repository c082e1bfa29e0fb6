/*
 * Exposes a single permission name string as a nested constant.
 */
package com.bralevio.v2.rc;

public final class Manifest {
    public static final class permission {
        /**
         * Starts with the same value as BuildConfig.APPLICATION_ID.
         */
        public static final String C2D_MESSAGE = "com.bralevio.wls_77358627.rc.C2D_MESSAGE";
    }
}
