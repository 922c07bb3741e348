/*
 * Holds a view outline provider that sets an oval over one fixed rectangle, whatever the view's
 * size.
 */
package com.telvitec.rube.util;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

public class Outlines {

	public static class ClipOutlineProvider extends ViewOutlineProvider {

		private final Rect bounds;

		public ClipOutlineProvider(Rect bounds) {
			this.bounds = bounds;
		}

		@Override
		public void getOutline(View view, Outline outline) {
			outline.setOval(bounds);
		}
	}
}
