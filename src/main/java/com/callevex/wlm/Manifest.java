package com.callevex.wlm;

/**
 * Holds the permission names used to limit GCM messages and preference broadcasts to this package.
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String BROADCAST_PREFERENCE="com.callevex.wlm.permission.BROADCAST_PREFERENCE";
        public static final java.lang.String C2D_MESSAGE="com.callevex.wlm.permission.C2D_MESSAGE";
    }
}
