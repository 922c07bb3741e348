/*
 * Draws text turned a quarter turn counterclockwise, reading bottom to top, by measuring with
 * width and height swapped and rotating the canvas before drawing the text layout.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A simple TextView which draws itself vertically.
 */
public class VerticalText extends TextView {

    public VerticalText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setColor(getCurrentTextColor());
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Moving the origin to the bottom edge first keeps the rotated text inside the view, since
        // after rotating by -90 degrees the text runs upward from there.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text is measured as if horizontal, then the two sizes are swapped back so the view's
        // width is the text's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
