/*
 * Draws the wrapped drawable inside a rounded-rectangle clip that onBoundsChange rebuilds, and
 * reports the same rounded shape as its outline.
 */
package com.telvitec.rube.dialog;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

// Takes a drawable, clips to a rounded rectangle over a white fill and
// draws a gradient over it, which makes it look like a separate icon
public class RoundedDrawable extends DrawableWrapper {
    private final float radius;
    private final Path clipPath = new Path();
    private final Paint paint;

    public RoundedDrawable(Drawable drawable, float radius, Paint paint) {
        super(drawable);
        this.radius = radius;
        this.paint = paint;
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void draw(Canvas canvas) {
        // Order matters: clip first, then white so translucent content has a backing, then the
        // wrapped drawable, then the gradient on top. Restore drops the clip and transforms.
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawColor(Color.WHITE);
        super.draw(canvas);
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // Scaling to the bounds lets the unit rectangle, and the 0 to 1 gradient in the paint's
        // shader, cover the whole icon at any size.
        canvas.scale(bounds.width(), bounds.height());
        canvas.drawRect(0, 0, 1, 1, paint);
        canvas.restore();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), radius);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Resetting keeps only the current bounds in the path; before any bounds are set the path
        // is empty and the clip hides everything.
        clipPath.reset();
        clipPath.addRoundRect(bounds.left, bounds.top,
                bounds.right, bounds.bottom,
                radius, radius, Path.Direction.CW);
    }
}
