/*
 * Conversions with defaults: toInt and toBoolean unbox the value or return def on null, and
 * firstNonEmpty returns the first non-null, non-empty string, else def.
 */
package com.telvitec.rube.util;

import android.text.TextUtils;

public final class BitmapExtractor {
	public static int toInt(Object data, int def) {
		return data != null ? (int) data : def;
	}

	public static boolean toBoolean(Object data, boolean def) {
		return data != null ? (boolean) data : def;
	}

	public static String firstNonEmpty(String def, String... strings) {
		for (String string : strings) {
			if (!TextUtils.isEmpty(string)) {
				def = string;
				break;
			}
		}
		return def;
	}
}
