/*
 * Holds permission name strings as constants, so code can refer to them without repeating the
 * literals.
 */
package com.dalmeria.inevent;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalmeria.rakuten.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.dalmeria.rakuten.permission.MAPS_RECEIVE";
    }
}
