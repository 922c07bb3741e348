/*
 * Static helpers that read a theme color, get the full display size, and draw a bitmap stretched
 * over a whole canvas.
 */
package com.telvitec.rube.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public final class ViewUtils {

    public static int getThemeColor(Context context, int resId) {
        TypedArray value = context.obtainStyledAttributes(new int[] { resId });
        // Falls back to 0 when the attribute has no color; the array is recycled after reading.
        int color = value.getColor(0, 0);
        value.recycle();

        return color;
    }

    public static Point getRealSize(Context context) {
        Display display = context.getSystemService(WindowManager.class).getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the areas taken by system bars.
        display.getRealSize(size);

        return size;
    }

    public static void drawFitted(Canvas canvas, Bitmap bmp) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        boolean bitmapLandscape = bmp.getWidth() > bmp.getHeight();
        boolean canvasLandscape = canvas.getWidth() > canvas.getHeight();

        // When bitmap and canvas orientations differ, the canvas is turned 90 degrees first. For
        // example, a 1080x1920 bitmap on a 1920x1080 canvas is rotated -90, shifted by -1080 on x
        // and scaled 1080/1080 by 1920/1920, so it fills the canvas on its side. Each axis is
        // scaled separately, so the aspect ratio is not kept.
        if (bitmapLandscape != canvasLandscape) {
            if (canvasLandscape) {
                canvas.rotate(-90);
                canvas.translate(-canvas.getHeight(), 0);
            } else {
                canvas.rotate(90);
                canvas.translate(0, -canvas.getWidth());
            }
            canvas.scale((float) canvas.getHeight() / bmp.getWidth(), (float) canvas.getWidth() / bmp.getHeight());
        } else {
            canvas.scale((float) canvas.getWidth() / bmp.getWidth(), (float) canvas.getHeight() / bmp.getHeight());
        }

        canvas.drawBitmap(bmp, 0, 0, null);
        canvas.restore();
    }
}
