/*
 * Holds one permission name, prefixed with the app's package, as a constant.
 */
package com.galratix.games.machimusu;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.galratix.games.machimusu.permission.C2D_MESSAGE";
    }
}
