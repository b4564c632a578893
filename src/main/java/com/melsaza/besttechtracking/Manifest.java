/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.melsaza.besttechtracking;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.melsaza.besttechtracking.permission.C2D_MESSAGE";
    }
}
