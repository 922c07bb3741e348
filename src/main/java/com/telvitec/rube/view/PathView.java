/*
 * Draws a filled vector path parsed from a string attribute, centered in the view. fitPath
 * rewrites the path in place so its longer side equals iconSize and its center sits at the origin,
 * and onDraw then moves the canvas origin to the view's center. Color, pressed color and icon size
 * also come from attributes, and pressing swaps the paint color.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.telvitec.rube.Attributes;
import com.telvitec.rube.R;
import com.telvitec.rube.util.PathParser;

public class PathView extends View {
	protected int color = 0;
	protected final Path path;
	protected final float iconSize;
	protected final Paint paint = new Paint();
	
	private int pressedColor;

	public PathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		
		path = new Path();

		// Attribute indexes used: 3 color, 4 path data, 5 pressed color, 6 icon size.
		TypedArray a = context.obtainStyledAttributes(attrs, Attributes.MyAttrs);
		String data = a.getString(4);
		color = a.getColor(3, getResources().getColor(R.color.icon_color));
		paint.setColor(color);
		iconSize = a.getDimension(6, getResources().getDimension(R.dimen.icon_size));
		pressedColor = a.getColor(5, 0);
		a.recycle();

		if (!TextUtils.isEmpty(data)) {
			PathParser.parse(path, data);
		}
	}
	
	public static Matrix fitPath(final Path path, final float iconSize) {
		// An empty path is left untouched, so no scale is computed from zero-sized bounds.
		if (path.isEmpty()) return null;
		// Scale the icon so that it looks as big as others.
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		// Example: bounds 24 by 12 with iconSize 48 give scale 2, so the path becomes 48 by 24 and
		// spans -24..24 by -12..12.
		final float xscale = iconSize / Math.max(bounds.width(), bounds.height());
		Matrix m = new Matrix();
		m.setTranslate(-bounds.left, -bounds.top);
		m.postScale(xscale, xscale);
		m.postTranslate(-bounds.width() * xscale / 2, -bounds.height() * xscale / 2);
		path.transform(m);
		return m;
	}
	
	public final int getColor() {
		return color;
	}

	protected Matrix computeMatrix(Path path, int w, int h) {
		// With non-negative sizes this refits the path, which leaves an already fitted path
		// unchanged.
		return w >= 0 && h >= 0 ? fitPath(path, iconSize) : null;
	}

	public void setColor(int color) {
		if (this.color != color) {
			this.color = color;
			paint.setColor(color);
			invalidate();
		}
	}

	public void setPath(Path newPath) {
		// The path is copied into the owned one, so the caller's path is not scaled.
		path.set(newPath);
		computeMatrix(path, getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(getWidth() / 2, getHeight() / 2);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		computeMatrix(path, w, h);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Skipped when no pressed color is set (0) or it equals the normal color; on release the
		// paint goes back to color.
		if (isEnabled() && pressedColor != 0 && pressedColor != color) {
			final int pressedCol = pressed ? pressedColor : color;
			if (paint.getColor() != pressedCol) {
				paint.setColor(pressedCol);
				invalidate();
			}
		}
	}
}
