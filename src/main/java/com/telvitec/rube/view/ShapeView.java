/*
 * Draws the stroked outline of a given path centered in the view. setPath copies the path and
 * scales it by shapeSize, so a path in unit coordinates fills a shapeSize square, and onDraw
 * translates that square to the center.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telvitec.rube.R;

public class ShapeView extends View {

    private final Path path;

    private final float shapeSize;

    /**
     * Shared by every instance; setScale resets it fully before each use.
     */
    private static final Matrix scaleMatrix = new Matrix();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(getContext().getColor(R.color.gray));

        path = new Path();
        shapeSize = getResources().getDimension(R.dimen.insert_shape_size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // E.g. width 100 and shapeSize 48 give a left offset of 26.
        canvas.translate((getWidth() - shapeSize) / 2, (getHeight() - shapeSize) / 2);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    public void setPath(Path path) {
        this.path.set(path);
        // E.g. shapeSize 48 turns the point (0.5, 1) into (24, 48).
        scaleMatrix.setScale(shapeSize, shapeSize);
        this.path.transform(scaleMatrix);
        invalidate();
    }
}
