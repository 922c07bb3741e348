/*
 * Keeps a reference to the rect rather than a copy, so whoever owns the rect can move the outline
 * by changing the rect before the outline is next asked for.
 */
package com.telvitec.rube.util;

import android.graphics.Outline;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outlines the current value of a shared bounds rect, with round corners of the given radius.
 */
public class RoundOutlineProvider extends ViewOutlineProvider {

	private final RectF bounds;
	private final float radius;

	public RoundOutlineProvider(RectF bounds, float radius) {
		this.bounds = bounds;
		this.radius = radius;
	}

	@Override
	public void getOutline(View view, Outline outline) {
		// The casts drop the fraction, so a left of 10.7 becomes 10.
		outline.setRoundRect((int) bounds.left, (int) bounds.top, (int) bounds.right,
				(int) bounds.bottom, radius);
	}
}
