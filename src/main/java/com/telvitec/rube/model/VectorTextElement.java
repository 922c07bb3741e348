package com.telvitec.rube.model;

import android.graphics.Canvas;

import com.telvitec.rube.morph.PathParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VectorTextElement extends PolylineElement {

    public String text;

    public VectorTextElement(String text) {
        super();
        this.text = text;
    }

    public final int estimateSizeKb() {
        // Same estimate as PolylineElement plus one unit per text character.
        return (4 * points.length + text.length()) / 1024 + 2;
    }

    /**
     * Parent fields come first, then the text, matching write.
     */
    public DrawElement read(DataInputStream dis, LayerMapper lm) throws IOException {
        super.read(dis, lm);
        text = dis.readUTF();
        return this;
    }

    public void write(DataOutputStream dos) throws IOException {
        super.write(dos);
        dos.writeUTF(text);
    }

    @Override
    void drawContent(Canvas canvas) {
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(strokeWidth);

        // The text is parsed into a path on every draw. Each group of four values stretches it
        // between two points, so the length must be a multiple of four.
        PathStamp stamp = new PathStamp(0, 0, PathParser.parse(text));

        // Each stamp is stored as four values: start x, start y, end x, end y
        for (int j = 0; j < points.length; ) {
            stamp.x = points[j++];
            stamp.y = points[j++];
            // Moves the current point to the new anchor first, so the end point below always
            // rebuilds the path, even when it equals the last stamp's end.
            stamp.lineTo(stamp.x, stamp.y);
            stamp.lineTo(points[j++], points[j++]);
            stamp.draw(canvas, strokePaint, fillPaint, 0);
        }
    }
}
