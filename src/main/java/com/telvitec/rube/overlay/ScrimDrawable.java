package com.telvitec.rube.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.telvitec.rube.book.Dimens;

/** Draws a white overlay to block out content. */
public class ScrimDrawable extends Drawable {
    /**
     * A 48dp header, converted to pixels.
     */
    private final float headerHeight = 48.0f * Dimens.density;
    private final float leftEdge;
    private final float rightEdge;
    private final Paint paint;

    /**
     * Paints everything white except a square gap at the top, headerHeight wide and tall, starting
     * at gapLeft. With density 2 and gapLeft 100, the gap spans x 100..196 and y
     * 0..96.
     */
    public ScrimDrawable(float gapLeft) {
        leftEdge = gapLeft;
        rightEdge = leftEdge + headerHeight;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // Below the header, an opaque white area.
        canvas.drawRect(
                0, headerHeight,
                bounds.right, bounds.bottom,
                paint);
        // The area to the left of the gap.
        if (leftEdge > 0) {
            canvas.drawRect(
                    0, 0,
                    leftEdge, bounds.bottom,
                    paint);
        }
        // The area to the right of the gap.
        if (rightEdge < bounds.right) {
            canvas.drawRect(
                    rightEdge, 0,
                    bounds.right, bounds.bottom,
                    paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Unsupported.
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Unsupported.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
