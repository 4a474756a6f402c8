/*
 * Constant for the app's own C2D_MESSAGE permission name.
 */
package se.bramelix.myheatpump;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "se.bramelix.myheatpump.permission.C2D_MESSAGE";
    }
}
