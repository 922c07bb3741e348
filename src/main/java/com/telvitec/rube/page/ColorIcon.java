/*
 * One colour serves two roles: as a Drawable it paints its bounds in the list, and as a
 * CanvasDrawable it fills the whole page.
 */
package com.telvitec.rube.page;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

import com.telvitec.rube.util.CanvasDrawable;

/**
 * A plain colour: an icon in the new page list, and a page filled with that colour.
 */
public class ColorIcon extends ColorDrawable implements CanvasDrawable {

    public ColorIcon(int color) {
        super(color);
    }

    @Override
    public void drawOnPage(Canvas canvas) {
        canvas.drawColor(getColor());
    }
}
