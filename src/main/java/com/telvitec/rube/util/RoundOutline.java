/*
 * Takes its size from the view each time the outline is asked for, in the view's own coordinates
 * from 0, 0, so it follows the view's current size.
 */
package com.telvitec.rube.util;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outlines the view's bounds as a rect with round corners of the given radius.
 */
public class RoundOutline extends ViewOutlineProvider {

    private final float radius;

    public RoundOutline(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
