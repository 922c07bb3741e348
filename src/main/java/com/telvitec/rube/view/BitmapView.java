/*
 * Keeps a scale-and-rotate matrix for the current bitmap and recomputes it whenever the bitmap or
 * the view size changes. setBitmap and onSizeChanged both call updateMatrix, and onDraw simply
 * applies the stored matrix. The bitmap is anchored at the top-left and scaled uniformly, so it
 * keeps its aspect ratio.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a bitmap scaled to fit the view using a matrix, rotating it when its
 * orientation differs from the view's.
 */
public final class BitmapView extends View {
	final Matrix matrix = new Matrix();
	private Bitmap bitmap;

	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void updateMatrix(int widthSize, int heightSize) {
		// Before layout the view size is 0, so setBitmap leaves the matrix unchanged and
		// onSizeChanged computes it later. A null bitmap also leaves the old matrix in place.
		if (bitmap != null && widthSize != 0 && heightSize != 0) {
			matrix.reset();
			boolean thisLandscape = (widthSize > heightSize);
			boolean thatLandscape = (bitmap.getWidth() > bitmap.getHeight());
			// Square shapes count as portrait on both sides, so a square bitmap is never rotated.
			if (thisLandscape != thatLandscape) {
				//draw bitmap rotated
				if (thisLandscape) {
					// A rotation of -90 maps (x, y) to (y, -x), so the image lies between -width
					// and 0 vertically; translating by the bitmap width moves it back to 0..width.
					matrix.setRotate(-90);
					matrix.postTranslate(0, bitmap.getWidth());
				} else {
					// A rotation of 90 maps (x, y) to (-y, x), and translating by the bitmap
					// height brings x back into 0..height.
					matrix.setRotate(90);
					matrix.postTranslate(bitmap.getHeight(), 0);
				}
				// After rotation the bitmap width runs along the view height. For example, a
				// 1000x500 view with a 200x600 bitmap gives min(500/200, 1000/600) = 1.667, so the
				// 600-pixel side fills the view width.
				float scale = Math.min(heightSize / (float) bitmap.getWidth(), widthSize / (float) bitmap.getHeight());
				matrix.postScale(scale, scale);
			} else {
				//draw bitmap normally
				float scale = Math.min(widthSize / (float) bitmap.getWidth(), heightSize / (float) bitmap.getHeight());
				// For example, an 800x200 bitmap in a 1000x500 view gives min(1.25, 2.5) = 1.25,
				// which fills the width and leaves vertical space below.
				matrix.setScale(scale, scale);
			}
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix(w, h);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Uses the current size so a bitmap set after layout is fitted at once; before layout this
		// is a no-op until onSizeChanged.
		updateMatrix(getWidth(), getHeight());
		invalidate();
	}
}
