/*
 * Holds the process-wide Application and its "general_prefs" SharedPreferences, both set once by
 * init, and groups the settings stored there. PaletteStore and StrokeSettings save each change to
 * prefs and then dispatch an EventBus code (4 for the palette, 3 for stroke values) so listeners
 * can refresh. init must run before any other member, because prefs and application stay null
 * until then.
 */
package com.telvitec.rube.book;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.telvitec.rube.cast.CastRouteManager;
import com.telvitec.rube.coop.CoopManager;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.GameValues;

import java.io.File;
import java.util.Arrays;

public final class AppState {

    public static final class PaletteStore {
        public static final int[] defaultPalette = new int[]{
                0xFFD0D000, 0xFFFF8800, 0xFFCC0000, 0xFFFF9387, 0xFFFE47DB,
                0xFF9065FF, 0xFF9933CC, 0xFF669900, 0xFF0099CC, 0xFF69DDFF};

        public static void setPalette(int[] palette) {
            if (palette.length < 5) {
                palette = defaultPalette;
            }
            // Keeps only whole groups of five: 12 entries become 12 - 12 % 5 = 10. The cache is
            // replaced before the event goes out, so a listener that calls getPalette sees the new
            // colors.
            paletteCache = Arrays.copyOfRange(palette, 0, palette.length - palette.length % 5);
            prefs.edit().putString("color_palette", GameValues.join(paletteCache))
                    .apply();
            EventBus.dispatch(4);
        }

        public static int[] getPalette() {
            // Prefs are parsed only on first use. A stored list shorter than five values is
            // replaced by the ten defaults.
            if (paletteCache == null) {
                int[] palette = GameValues.parseInts(prefs.getString("color_palette", ""), -1);
                if (palette.length < 5) {
                    palette = defaultPalette;
                }
                paletteCache = Arrays.copyOfRange(palette, 0, palette.length - palette.length % 5);
            }
            return paletteCache;
        }

        private static int[] paletteCache;
    }

    /**
     * Getters read prefs on every call, with defaults of orange, width 5 and no highlight. apply
     * updates the in-memory values at once, so a listener of event 3 reads the new value.
     */
    public static final class StrokeSettings {

        public static int getStrokeColor() {
            return prefs.getInt("stroke_color", 0xFFFF8800);
        }

        public static void setStrokeColor(int color) {
            prefs.edit().putInt("stroke_color", color).apply();
            EventBus.dispatch(3);
        }

        public static void setStrokeHighlight(boolean isHighlighted) {
            prefs.edit().putBoolean("stroke_highlight", isHighlighted).apply();
            EventBus.dispatch(3);
        }

        public static void setStrokeWidth(int strokeWidth) {
            prefs.edit().putInt("stroke_width", strokeWidth).apply();
            EventBus.dispatch(3);
        }

        public static boolean isStrokeHighlight() {
            return prefs.getBoolean("stroke_highlight", false);
        }

        public static int getStrokeWidth() {
            return prefs.getInt("stroke_width", 5);
        }

    }

    private static Application application;
    static SharedPreferences prefs;

    public static Context getContext() {
        return application;
    }

    /**
     * Every caller shares the same tmp.jpg path in the cache directory. deleteOld clears what an
     * earlier use left behind.
     */
    public static File getCacheFile(boolean deleteOld) {
        File cacheDir = application.getCacheDir();
        cacheDir.mkdirs();
        File file = new File(cacheDir, "tmp.jpg");
        if (deleteOld) {
            file.delete();
        }
        return file;
    }

    public static void init(Application application) {
        // Later calls do nothing. application and prefs are set before Dimens.init, which reads
        // getContext, and before the managers below start.
        if (AppState.application == null) {
            AppState.application = application;
            prefs = application.getSharedPreferences("general_prefs", Context.MODE_PRIVATE);
            Dimens.init();

            BookManager.loadLast();
            CastRouteManager.getInstance();
            CoopManager.registerDeviceReceiver(AppState.application);
        }
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }
}
