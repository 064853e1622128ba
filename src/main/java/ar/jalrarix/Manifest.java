package ar.jalrarix;

/**
 * Holds permission name constants under the ar.jalrarix package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission for receiving C2DM messages.
         */
        public static final String C2D_MESSAGE="ar.jalrarix.permission.C2D_MESSAGE";
    }
}
