package com.ixdevia.app;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name string, prefixed with the app package com.ixdevia.app.
         */
        public static final String C2D_MESSAGE="com.ixdevia.app.permission.C2D_MESSAGE";
    }
}
