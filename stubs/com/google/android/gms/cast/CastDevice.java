/*
 * Stand-in for Google Cast's CastDevice, which can't be had here: the device a route's extras
 * name.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    public final String name;

    private CastDevice(String name) {
        this.name = name;
    }

    /**
     * Null extras throw here; Google Cast returns null.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        return new CastDevice(extras.getString("name"));
    }
}
