/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.peltelor.peltelor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.peltelor.peltelor.permission.C2D_MESSAGE";
    }

}
