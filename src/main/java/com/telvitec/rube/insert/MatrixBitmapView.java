/*
 * Draws one bitmap through two matrices, with bitmap filtering for smoother scaling. Each point
 * maps through postMatrix first and then preMatrix, and nothing is drawn while the bitmap is null.
 */
package com.telvitec.rube.insert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MatrixBitmapView extends View {
    private final Paint paint = new Paint();
    protected Bitmap bitmap;

    /**
     * Package-visible so insert dialogs can use these directly as their base and touch matrices.
     */
    final Matrix postMatrix = new Matrix();
    final Matrix preMatrix = new Matrix();

    public MatrixBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(preMatrix);
            canvas.concat(postMatrix);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.restore();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
