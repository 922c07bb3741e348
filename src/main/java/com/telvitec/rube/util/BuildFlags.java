/*
 * Holds a flag read once from the device's API level, true on Lollipop or newer.
 */
package com.telvitec.rube.util;

import android.os.Build;

public final class BuildFlags {
	public static final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
}
