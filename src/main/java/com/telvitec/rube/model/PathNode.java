/*
 * A point in a path being built. Subclasses say how many coordinate values they emit, write those
 * values into a short array, draw themselves, and take new points through lineTo, which reports
 * whether the node changed.
 */
package com.telvitec.rube.model;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class PathNode {

    public float x;
    public float y;

    public abstract int pointCount();

    public abstract int writePoints(short[] points, int startAt);

    public abstract void draw(Canvas canvas, Paint stroke, Paint fill, float radius);

    public abstract boolean lineTo(float newX, float newY);
}
