/*
 * Draws a square set of lines over a frame by stepping from the left and top edges, so the first
 * and last lines lie on the frame's borders.
 */
package com.telvitec.rube.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.telvitec.rube.util.CanvasDrawable;

/**
 * lineCount vertical and lineCount horizontal lines, evenly spaced from edge to edge of the frame.
 */
public class GridLines implements CanvasDrawable {

    private final Paint paint;
    private final RectF frame;
    private final int lineCount;

    public GridLines(Paint paint, RectF frame, int lineCount) {
        this.paint = paint;
        this.frame = frame;
        this.lineCount = lineCount;
    }

    @Override
    public void drawOnPage(Canvas canvas) {
        // Needs lineCount of at least 2. For a 300-wide frame and 4 lines the step is 100, so
        // lines fall at left + 0, 100, 200 and 300.
        float stepX = frame.width() / (lineCount - 1);
        float stepY = frame.height() / (lineCount - 1);
        for (int i = 0; i < lineCount; i++) {
            float x = frame.left + i * stepX;
            float y = frame.top + i * stepY;
            canvas.drawLine(x, frame.top, x, frame.bottom, paint);
            canvas.drawLine(frame.left, y, frame.right, y, paint);
        }
    }
}
