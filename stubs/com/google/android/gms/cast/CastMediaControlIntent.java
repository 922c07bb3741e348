/* Stand-in for Google Cast's CastMediaControlIntent, which can't be had here. */
package com.google.android.gms.cast;

public class CastMediaControlIntent {

    /**
     * A null appId is appended as text; Google Cast throws.
     */
    public static String categoryForCast(String appId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + appId;
    }
}
