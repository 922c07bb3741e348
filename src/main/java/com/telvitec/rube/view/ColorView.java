/*
 * Fills the padded area with a rounded rectangle shaded by a vertical gradient made from one
 * color, lighter at the top and darker at the bottom. setColor takes the gradient from a static
 * cache keyed by color, or builds one with height 1, and sets it as the paint's shader. onDraw
 * scales the canvas so the padded area becomes a unit square, so one cached gradient fits views of
 * any size.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.telvitec.rube.util.RoundOutline;

public class ColorView extends View {

	/**
	 * Shared by every ColorView and never cleared, so it holds one gradient for each distinct
	 * color ever set.
	 */
	private static final SparseArray<LinearGradient> gradientCache = new SparseArray<>();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * 4 dp in pixels, e.g. 12 px at density 3; used for both the outline and the drawn corners.
	 */
	private final float radius = 4 * getResources().getDisplayMetrics().density;

	private int color;
	
	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);

        setOutlineProvider(new RoundOutline(radius));
	}

    /**
     * The top gets the HSV value raised by contrast and the bottom gets it lowered. For example, a
     * value of 0.5 with contrast 0.1 gives 0.55 at the top and 0.45 at the bottom. The gradient
     * runs from 0 to height, the span that onDraw fills.
     */
    private static LinearGradient createGradient(int color, float height, float contrast) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float lightness = hsv[2];
        hsv[2] = lightness * (1 + contrast);
        int topColor = Color.HSVToColor(hsv);
        hsv[2] = lightness * (1 - contrast);
        int bottomColor = Color.HSVToColor(hsv);
        return new LinearGradient(0, 0, 0, height, topColor, bottomColor,
                Shader.TileMode.CLAMP);
    }

	public int getColor() {
		return color;
	} 

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(getPaddingLeft(), getPaddingTop());
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.scale(width, height);
		// Corner radii are divided by the scale so they come out as radius pixels: width 200 and
		// radius 12 give 0.06, which the scale of 200 turns back into 12 px.
		canvas.drawRoundRect(0, 0, 1, 1, radius / width, radius / height, paint);
		canvas.restore();
	}

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
    }

    public void setColor(int color) {
		// Setting the color already held does nothing, so there is no lookup and no redraw.
		if (this.color != color) {
			this.color = color;
            LinearGradient gradient = gradientCache.get(color);
            if (gradient == null) {
                // Height 1 matches the unit square that onDraw scales up to the padded size.
                gradient = createGradient(color, 1, 0.1f);
                gradientCache.put(color, gradient);
            }
            paint.setShader(gradient);
            invalidate();
		}
	}
}
