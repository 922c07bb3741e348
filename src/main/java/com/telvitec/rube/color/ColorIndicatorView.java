/*
 * Draws a light grey ring handle with a 15 dp outer and a 10 dp inner radius, and holds the HSV
 * color and centre position that the picker views read and change.
 */
package com.telvitec.rube.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telvitec.rube.util.Outlines;

/**
 * A ring-shaped handle marking a color on a picker
 */
public class ColorIndicatorView extends View
{

    private final Paint paint;
    public final float radius;
    /**
     * The handle's centre in parent coordinates, used for the nearest-handle hit test.
     */
    public final float[] position = new float[2];
    public int color;
    public float[] hsv;
    private final Path path;
    private final float density;

    public ColorIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfff5f5f5);
        density = getResources().getDisplayMetrics().density;
        radius = 15 * density;
        setElevation(3 * density);
        int size = (int) (radius + radius);
        setOutlineProvider(new Outlines.ClipOutlineProvider(new Rect(0, 0, size, size)));
        path = new Path();
        // The inner circle runs the other way, so it is cut out and only a 5 dp ring is filled.
        path.addCircle(0, 0, radius, Path.Direction.CW);
        path.addCircle(0, 0, 10 * density, Path.Direction.CCW);
    }

    public void setPosition(float x, float y)
    {
        position[0] = x;
        position[1] = y;
        // The view is two radii wide, so shifting it by one radius puts its centre at (x, y).
        setTranslationX(x - radius);
        setTranslationY(y - radius);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.translate(getWidth() / 2, getHeight() / 2);
        canvas.drawPath(path, paint);
    }

    public void setHSV(float[] hsv)
    {
        // Keeps the caller's array, so later writes to that array also change this handle's hsv;
        // color is recomputed only here.
        this.hsv = hsv;
        color = Color.HSVToColor(hsv);
    }

}
