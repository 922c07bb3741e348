/*
 * A polyline node that adds a line to its Path for each distinct point and can also record the
 * coordinates it is given. The current point (x, y) is always the last one added. writePoints
 * emits the recorded values followed by the current point again, so the output ends with the
 * repeated pair that PolylineElement uses to close a segment.
 */
package com.telvitec.rube.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class PolylineNode extends PathNode {

    /**
     * Recorded coordinates as shorts, starting point included; this list stays empty when
     * recordPoints is false.
     */
    private final List<Short> points;
    private final Path path;
    private final boolean recordPoints;
    private boolean hasPath;

    public PolylineNode(float absX, float absY) {
        this(absX, absY, true);
    }

    /**
     * Replaying stored points passes false here, so nothing is recorded while drawing.
     */
    PolylineNode(float absX, float absY, boolean recordPoints) {
        points = new ArrayList<>();
        path = new Path();
        this.x = absX;
        this.y = absY;
        this.hasPath = false;
        path.moveTo(absX, absY);
        this.recordPoints = recordPoints;
        if (this.recordPoints) {
            points.add((short) absX);
            points.add((short) absY);
        }
    }

    @Override
    public int pointCount() {
        // The recorded values plus the repeated current point. Starting at (1,2) and drawing a
        // line to (3,4) records 1,2,3,4, so the output is 1,2,3,4,3,4 and the count is 6.
        return points.size() + 2;
    }

    @Override
    public final int writePoints(short[] out, int startAt) {
        for (short point : points) {
            out[startAt++] = point;
        }
        out[startAt++] = (short) x;
        out[startAt++] = (short) y;
        return startAt;
    }

    @Override
    public void draw(Canvas canvas, Paint stroke, Paint fill, float radius) {
        // hasPath becomes true only after a line to a different point; before that the node draws
        // a filled dot.
        if (hasPath) {
            canvas.drawPath(path, stroke);
        } else {
            // We had just a MOVE_TO
            canvas.drawCircle(x, y, radius, fill);
        }
    }

    public boolean lineTo(float newX, float newY) {
        // A point equal to the current one is ignored and returns false, which callers treat as
        // the end of a segment.
        if (x != newX || y != newY) {
            x = newX;
            y = newY;
            hasPath = true;
            path.lineTo(newX, newY);
            if (recordPoints) {
                points.add((short) newX);
                points.add((short) newY);
            }
            return true;
        }
        return false;
    }
}
