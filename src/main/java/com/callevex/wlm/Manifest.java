package com.callevex.wlm;

/**
 * Holds the permission name used to limit GCM messages to this package.
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.callevex.wlm.permission.C2D_MESSAGE";
    }
}
