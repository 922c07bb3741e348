/*
 * A freehand stroke element whose points are a flat array of x,y shorts. It encodes and decodes
 * with a count prefix, and draws by replaying the points through PolylineNode, where a repeated
 * point closes a segment.
 */
package com.telvitec.rube.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PolylineElement extends DrawElement {

    public short[] points;
    public float strokeWidth;
    public int color;

    @Override
    public int estimateSizeKb() {
        // Estimates 4 bytes per stored value; 1000 values give 4000 / 1024 = 3, plus 2, so 5.
        return (points.length * 4) / 1024 + 2;
    }

    public DrawElement read(DataInputStream dis, LayerMapper lm) throws IOException {
        strokeWidth = dis.readFloat();
        color = dis.readInt();
        layer = lm.mapLayer(dis.readChar());
        width = dis.readShort();
        height = dis.readShort();
        // The count is the number of shorts, not of x,y pairs.
        final int numPoints = dis.readShort();
        points = new short[numPoints];
        for (int i = 0; i < numPoints; i++) {
            points[i] = dis.readShort();
        }
        local = false;
        return this;
    }

    public final void captureFrom(View view, Paint paint) {
        // The view size is cast to short to fit the serialized page size.
        this.height = (short) view.getHeight();
        this.width = (short) view.getWidth();
        this.color = paint.getColor();
        this.strokeWidth = paint.getStrokeWidth();
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        dos.writeFloat(strokeWidth);
        dos.writeInt(color);
        dos.writeChar(layer);
        dos.writeShort(width);
        dos.writeShort(height);
        // Writes the count of values before the values themselves, which is the prefix read
        // expects.
        dos.writeShort(points.length);
        for (short point : points) {
            dos.writeShort(point);
        }
    }

    public void release() {
    }

    @Override
    void drawContent(Canvas canvas) {
        strokePaint.setColor(color);
        fillPaint.setColor(color);
        strokePaint.setStrokeWidth(strokeWidth);
        // A lone dot gets half the stroke width as its radius, so it matches the stroke width
        // (width 8 gives radius 4).
        final float radius = strokeWidth / 2;

        // A null node means the next pair starts a new segment.
        PathNode node = null;
        for (int i = 0; i < points.length; ) {
            if (node == null) {
                // This is a MOVE_TO kind of point
                node = new PolylineNode(points[i++], points[i++], false);
            } else {
                // This is a LINE_TO kind of point
                final float x = points[i++];
                final float y = points[i++];
                // A pair equal to the previous point closes the segment: the segment is drawn and
                // the next pair starts a new one. For example, 5,5,9,9,9,9 draws a line from (5,5)
                // to (9,9), and 5,5,5,5 draws a dot. A segment without that closing repeat is not
                // drawn.
                if (!node.lineTo(x, y)) {
                    node.draw(canvas, strokePaint, fillPaint, radius);
                    node = null;
                }
            }
        }
    }
}
