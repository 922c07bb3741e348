/*
 * Lets an object draw itself onto a page canvas; EncodeRequest can carry one.
 */
package com.telvitec.rube.util;

import android.graphics.Canvas;

public interface CanvasDrawable {
    void drawOnPage(Canvas canvas);
}
