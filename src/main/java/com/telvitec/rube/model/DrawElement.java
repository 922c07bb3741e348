package com.telvitec.rube.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DrawElement {

    /**
     * Shared by every element; subclasses set colour, width or size on each draw rather than
     * owning paints.
     */
    static final Paint strokePaint;
    static final Paint fillPaint;
    static final Paint bitmapPaint;
    static final Paint textPaint;

    static {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        textPaint = new Paint();
    }

    /**
     * Layer identifier to render this element on.
     */
    public int layer;
    /**
     * Size of the page this element was drawn on.
     */
    public short width, height;
    /**
     * Whether this element was drawn on this device, not received from a friend.
     */
    public boolean local = true;

    /**
     * Rough estimation of this element's footprint when loaded into memory.
     */
    public abstract int estimateSizeKb();

    /**
     * Scales the stored page size onto the canvas, turning it a quarter turn when the two
     * orientations differ; save and restore keep these transforms from leaking.
     */
    public final void draw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        boolean needRotate = (width > height) != (canvas.getWidth() > canvas.getHeight());
        if (needRotate) {
            if (canvas.getWidth() > canvas.getHeight()) {
                canvas.rotate(-90);
                canvas.translate(-canvas.getHeight(), 0);
            } else {
                canvas.rotate(90);
                canvas.translate(0, -canvas.getWidth());
            }
            // After the quarter turn the stored width spans the canvas height. E.g. page 400x100
            // on a 320x480 canvas: scales 480/400 and 320/100.
            canvas.scale((float) canvas.getHeight() / width, (float) canvas.getWidth() / height);
        } else {
            canvas.scale((float) canvas.getWidth() / width, (float) canvas.getHeight() / height);
        }
        drawContent(canvas);
        canvas.restore();
    }

    abstract void drawContent(Canvas canvas);

    public abstract void write(DataOutputStream outputStream) throws IOException;

    public abstract void release();


    public interface LayerMapper {

        /**
         * Returns the layer used at runtime to identify something serialized.
         */
        int mapLayer(int serializedLayer);
    }

}
