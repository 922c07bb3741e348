/*
 * Composes a page from parts: drawing the list draws each member in turn, so later members paint
 * over earlier ones.
 */
package com.telvitec.rube.page;

import android.graphics.Canvas;

import com.telvitec.rube.util.CanvasDrawable;

import java.util.ArrayList;

/**
 * A page made of several drawables, drawn in list order.
 */
public class PageList extends ArrayList<CanvasDrawable> implements CanvasDrawable {

    @Override
    public void drawOnPage(Canvas canvas) {
        for (CanvasDrawable drawable : this)
            drawable.drawOnPage(canvas);
    }
}
