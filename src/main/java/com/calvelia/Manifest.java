/*
 * Declares a single permission-name string constant under a nested permission class.
 */
package com.calvelia;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.calvelia.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
