/*
 * A stamp that stretches a source path across the box from its anchor (x, y) to its current point
 * (curX, curY). It keeps a transformed copy of the path, rebuilt when the current point moves. It
 * is stored as four values: anchor, then current point.
 */
package com.telvitec.rube.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class PathStamp extends PathNode {

    private final Path sourcePath;
    private final Path path;
    private final Matrix matrix;
    private float curX;
    private float curY;

    public PathStamp(float absX, float absY, Path path) {
        this.x = this.curX = absX;
        this.y = this.curY = absY;
        this.sourcePath = path;
        this.path = new Path();
        matrix = new Matrix();
    }

    /**
     * The path is scaled by the drag vector and then moved to the anchor. With anchor (10,20) and
     * current point (30,60), the scale is (20,40), so source point (1,1) maps to (30,60). A
     * zero-size box leaves the last built path as it was.
     */
    private void updateTransform() {
        if (curX != x || curY != y) {
            matrix.setScale(curX - x, curY - y);
            matrix.postTranslate(x, y);
            sourcePath.transform(matrix, path);
        }
    }

    @Override
    public int pointCount() {
        return 4;
    }

    @Override
    public int writePoints(short[] points, int startAt) {
        points[startAt++] = (short) x;
        points[startAt++] = (short) y;
        points[startAt++] = (short) curX;
        points[startAt++] = (short) curY;
        return startAt;
    }

    @Override
    public void draw(Canvas canvas, Paint stroke, Paint fill, float radius) {
        // A stamp with no extent draws nothing, which also skips a path that may never have been
        // built.
        if (curX != x || curY != y) {
            canvas.drawPath(path, stroke);
        }
    }

    public boolean lineTo(float newX, float newY) {
        if (curX != newX || curY != newY) {
            curX = newX;
            curY = newY;
            updateTransform();
            return true;
        }
        return false;
    }
}
