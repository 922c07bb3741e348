/*
 * Holds the screen density and a few dp sizes in pixels, set by AppState.init; until then every
 * field reads zero.
 */
package com.telvitec.rube.book;

public final class Dimens {
    public static int dp20;
    public static int dp48;
    public static int dp96;
    public static int dp144;
    public static int dp240;
    public static float density;

    static void init() {
        density = AppState.getContext().getResources().getDisplayMetrics().density;
        // The cast truncates: at density 2.625, 20 dp is 52.5 and is stored as 52.
        dp20 = (int) (20 * density);
        dp48 = (int) (48 * density);
        dp96 = (int) (96 * density);
        dp144 = (int) (144 * density);
        dp240 = (int) (240 * density);
    }
}
