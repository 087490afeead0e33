/*
 * Declares the package-scoped C2D_MESSAGE permission name as a constant string.
 */
package com.melvarel.zygolex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melvarel.zygolex.permission.C2D_MESSAGE";
    }
}
