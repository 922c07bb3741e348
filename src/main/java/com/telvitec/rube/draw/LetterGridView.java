/*
 * Draws a char grid as text. The constructor sizes the shared paint to the row height. drawOnPage
 * splits the frame into rows, splits each row into its own number of columns, and centres one char
 * in each cell.
 */
package com.telvitec.rube.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.telvitec.rube.util.CanvasDrawable;

/**
 * Draws values[row][column] centred in equal cells over the frame. Cells holding blank stay empty.
 */
public class LetterGridView implements CanvasDrawable {

    private final char[][] values;
    private final Paint paint;
    private final RectF frame;
    private final char blank;

    public LetterGridView(char[][] values, Paint paint, RectF frame, char blank) {
        this.values = values;
        this.paint = paint;
        this.frame = frame;
        this.blank = blank;
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // The passed paint is changed in place. Text is 60% of a row, so a 200-high frame with 4
        // rows gives text size 30.
        paint.setTextSize(frame.height() / values.length * .6f);
    }

    @Override
    public void drawOnPage(Canvas canvas) {
        float cellHeight = frame.height() / values.length;
        // Moves the baseline so the glyphs sit in the middle of the cell.
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        for (int r = 0; r < values.length; r++) {
            // Computed per row, so rows of different lengths each span the full frame width.
            float cellWidth = frame.width() / values[r].length;
            float y = frame.top + (r + .5f) * cellHeight + baseline;
            for (int c = 0; c < values[r].length; c++) {
                if (values[r][c] != blank)
                    canvas.drawText(values[r], c, 1, frame.left + (c + .5f) * cellWidth, y, paint);
            }
        }
    }
}
