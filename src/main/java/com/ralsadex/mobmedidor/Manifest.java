/*
 * Exposes the app's maps-receive permission name as a string constant.
 */
package com.ralsadex.mobmedidor;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE="com.ralsadex.mobmedidor.permission.MAPS_RECEIVE";
    }
}
