/*
 * Holds one constant string that names the custom C2D message permission.
 */
package com.jalnetix.redbird;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.devicemanagerRB.permission.C2D_MESSAGE";
    }
}
