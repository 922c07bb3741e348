/*
 * Draws the card in three layers from one color attribute: a shadow shifted right and down, the
 * face at the origin, and a thin border path that is the face shape minus its shifted copy.
 * onSizeChanged fills the shared bounds and border path that onDraw and, on Lollipop, the outline
 * provider both read.
 */
package com.telvitec.rube.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.telvitec.rube.util.BuildFlags;
import com.telvitec.rube.util.RoundOutlineProvider;

// Rounded card with a drop shadow and a lighter inner edge
public class PaperView extends FrameLayout {
	/**
	 * Index 0 is the edge color, 1 the face, 2 the shadow.
	 */
	private final int[] colors;

	private final float density;
	private final float shadowOffset;
	private final float cornerRadius;

	private final Path paperPath = new Path();
	private final RectF bounds = new RectF();
	
	private final Paint paint = new Paint();
	
	/**
	 * Static, so every instance shares it; it only serves as scratch space inside onSizeChanged.
	 */
	private static final Path scratchPath = new Path();
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PaperView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		colors = new int[3];

		density = getResources().getDisplayMetrics().density;
		// At density 2 the shadow sits 2 px right and 3 px down, with 10 px corners.
		shadowOffset = density * 1.5f;
		cornerRadius = density * 5;

		setWillNotDraw(false);
		if (BuildFlags.isLollipop) {
			setOutlineProvider(new RoundOutlineProvider(bounds, cornerRadius));
		}

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.color});
		// Falls back to a default blue when no color attribute is set.
		int color = a.getColor(0, 0xff4688f1);
		color |= 0xff000000; // force full opacity
		colors[1] = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Example: saturation 0.8 gives 0.55 for the edge, then goes back to 0.8 before brightness
		// drops by 0.1 for the shadow.
		hsv[1] = hsv[1] - 0.25f;
		colors[0] = Color.HSVToColor(hsv); // less saturated edge color
		hsv[1] = hsv[1] + 0.25f; // restore
		hsv[2] = hsv[2] - 0.1f;
		colors[2] = Color.HSVToColor(hsv) | 0xff000000; // shadow color
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the shadow
		paint.setColor(colors[2]);
		// One bounds rectangle serves both shapes, so it is shifted for the shadow and must be
		// moved back to the origin before the face.
		bounds.offsetTo(density, shadowOffset);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		paint.setColor(colors[1]);
		bounds.offsetTo(0, 0);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

		// Draw the border
		paint.setColor(colors[0]);
		canvas.drawPath(paperPath, paint);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Shrinks by the shadow offset so the shifted shadow still fits inside w by h.
		bounds.set(0, 0, w-density, h-shadowOffset);
		// Path.op needs KitKat; below it the border path stays empty and no border is drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			paperPath.reset();
			paperPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);

			bounds.offsetTo(density, shadowOffset);
			scratchPath.reset();
			scratchPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);

			// Keeps only the strip along the face's top and left edges that the shifted copy does
			// not cover.
			paperPath.op(scratchPath, Path.Op.DIFFERENCE);
			// Back at the origin, where the outline provider reads the shared bounds.
			bounds.offsetTo(0, 0);
		}
	}
}
