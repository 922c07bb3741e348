/*
 * Renders a set of Pattern objects into a rectangle with one shared paint. It works both as a View
 * background through draw and on a page through drawOnPage.
 */
package com.telvitec.rube.dialog;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.telvitec.rube.util.CanvasDrawable;

public class PatternDrawable extends Drawable implements CanvasDrawable {
    public final int styleId;
    final RectF bounds; // area the patterns are drawn in
    public float spacing;

    private final Paint paint;
    private final Pattern[] patterns;

    PatternDrawable (int styleId, float spacing, Pattern... patterns) {
        bounds = new RectF();
        this.styleId = styleId;
        this.patterns = patterns;
        this.spacing = spacing;
        paint = new Paint();
        paint.setAntiAlias(true);
        // Stroke width 0 draws hairlines, one pixel wide whatever the canvas scale, so lines stay
        // thin when spacing enlarges the pattern.
        paint.setStrokeWidth(0);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void drawOnPage(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(spacing, spacing);

        // Dividing by spacing gives the area in scaled units. Bounds 400 wide at spacing 2 give
        // width 200, which the scale stretches back to 400 pixels.
        float width = bounds.width() / spacing;
        float height = bounds.height() / spacing;
        for (Pattern pattern : patterns)
            pattern.draw(canvas, spacing, paint, width, height);

        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        drawOnPage(canvas);
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
