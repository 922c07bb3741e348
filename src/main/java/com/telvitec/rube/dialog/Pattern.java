/*
 * Hands out dash or gap lengths in a cycle to subclasses that draw a pattern. scale and offset are
 * left for their draw code, and reset restarts the cycle.
 */
package com.telvitec.rube.dialog;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Yields a repeating sequence of lengths taken from the pattern array.
 */
public abstract class Pattern {
	protected final float scale, offset;
	private final float[] pattern;
	private int patternIndex = 0;

	Pattern(float scale, float offset, float... pattern) {
		this.scale = scale;
		this.pattern = pattern;
		this.offset = offset;
	}
	public void reset() {
		patternIndex = 0;
	}
	public abstract void draw(Canvas canvas, float spacing, Paint paint, float width, float height);

	/**
	 * Cycles through the pattern, wrapping to the start after the last entry; an empty pattern
	 * throws.
	 */
	public float nextLength() {
		// For pattern {3, 1} the calls return 3, 1, 3, 1 and so on.
		float value = pattern[patternIndex++];
		if (patternIndex >= pattern.length) {
			patternIndex = 0;
		}
		return value;
	}
}
