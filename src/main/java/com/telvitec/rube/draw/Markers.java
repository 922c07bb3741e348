/*
 * Draws a square lattice of filled circles, stepping across and down the frame so the outer dots
 * sit on its edges.
 */
package com.telvitec.rube.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.telvitec.rube.util.CanvasDrawable;

/**
 * perSide x perSide dots of the given diameter on the evenly spaced vertices of the frame,
 * corners included.
 */
public class Markers implements CanvasDrawable {

    private final Paint paint;
    private final RectF frame;
    private final int perSide;
    private final float size;

    public Markers(Paint paint, RectF frame, int perSide, float size) {
        this.paint = paint;
        this.frame = frame;
        this.perSide = perSide;
        this.size = size;
    }

    @Override
    public void drawOnPage(Canvas canvas) {
        // Needs perSide of at least 2. With 3 per side on a frame from 0 to 100, dots sit at 0, 50
        // and 100 on each axis, 9 in all.
        float stepX = frame.width() / (perSide - 1);
        float stepY = frame.height() / (perSide - 1);
        for (int r = 0; r < perSide; r++) {
            for (int c = 0; c < perSide; c++)
                canvas.drawCircle(frame.left + c * stepX, frame.top + r * stepY, size / 2, paint);
        }
    }
}
