/*
 * Draws multi-line text in the current stroke colour through two matrices, one line height apart,
 * with the block centred in the view. setText splits the lines and computes positions from the
 * view's current size, so it needs to run after layout.
 */
package com.telvitec.rube.insert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;

public class MatrixTextView extends View {
    protected String[] lines;
    protected final Paint textPaint = new Paint();
    private final float lineHeight;
    float textX, textY;

    final Matrix postMatrix = new Matrix();
    final Matrix preMatrix = new Matrix();

    public MatrixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineHeight = getResources().getDimension(R.dimen.insert_text_size);
        textPaint.setColor(AppState.StrokeSettings.getStrokeColor());
        textPaint.setTextSize(lineHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.concat(preMatrix);
        canvas.concat(postMatrix);
        for (String line: lines) {
            canvas.drawText(line, textX, textY, textPaint);
            canvas.translate(0, lineHeight);
        }
        canvas.restore();
    }

    public void setText(String text) {
        lines = text.split("\n");
        // Example: a 400-pixel-high view with three 50-pixel lines gives textY = (400 - 150) / 2 =
        // 125.
        textY = (getHeight()-lineHeight*lines.length)/2;

        int maxWidth = 0;
        Rect textSize = new Rect();
        for (String line: lines) {
            textPaint.getTextBounds(line, 0, line.length(), textSize);
            maxWidth = Math.max(maxWidth, textSize.width());
        }
        // Integer division, so an odd leftover width rounds down: a width of 301 with a widest
        // line of 100 gives 100.
        textX = (getWidth()-maxWidth)/2;

        invalidate();
    }
}
