/*
 * Stand-in for Google Cast's CastMediaControlIntent (obfuscated as com.google.android.gms.cast.b),
 * which can't be had here.
 */
package com.google.android.gms.cast;

public class b {

    public static String a(String appId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + appId;
    }
}
