/*
 * Cast icon that rests on a fixed "on" shape and, while animating, drives an integer frame from 0
 * to the number of animation paths through frameProperty. setAnimating(true) builds one infinitely
 * repeating animator on first use and starts it; setAnimating(false) cancels and drops it, then
 * restores the on shape.
 */
package com.telvitec.rube.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Property;

import com.telvitec.rube.R;
import com.telvitec.rube.util.PathParser;

public class CastButton extends PathView {
	private static final Property<CastButton, Integer> frameProperty = new FrameProperty(Integer.class);
	
	final Path[] castPaths;
	private final Path onPath;
	private ObjectAnimator animator;
	int frame;

	public CastButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int[] animPathIds = new int[] {
			R.string.path_cast_anim1,
			R.string.path_cast_anim2,
			R.string.path_cast_anim3,	
		};
		castPaths = new Path[animPathIds.length];
		for (int i = 0; i < animPathIds.length; i++) {
			castPaths[i] = new Path();
			PathParser.parse(castPaths[i], getContext().getString(animPathIds[i]));
		}

		onPath = new Path();
		PathParser.parse(onPath, getContext().getString(R.string.path_cast_on));

		// Starts on the on shape, which PathView fits to iconSize once the view is sized.
		path.set(onPath);
	}
	
	public final void setAnimating(boolean animating) {
		if (animating) {
			if (animator == null) {
				// Runs 0 through castPaths.length (3), one past the last index, and is reused by
				// later calls until stopping discards it.
				animator = ObjectAnimator.ofInt(this, frameProperty, 0, castPaths.length);
				// REVERSE makes each 700 ms leg run back the other way.
				animator.setRepeatCount(ValueAnimator.INFINITE);
				animator.setRepeatMode(ValueAnimator.REVERSE);
				animator.setDuration(700);
			}
			animator.start();
		} else {
			if (animator != null) {
				animator.cancel();
				animator = null;
			}
			// setPath copies the on shape in, refits it to iconSize and redraws.
			setPath(onPath);
		}
	}

}
