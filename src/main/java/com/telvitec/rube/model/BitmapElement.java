/*
 * A drawable element made of a bitmap placed with a rotation and an offset. It serializes its
 * fields in a fixed order and decodes elements that came from elsewhere. It draws the bitmap with
 * the shared bitmap paint inside the page scaling that the base class sets up.
 */
package com.telvitec.rube.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.telvitec.rube.util.IoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BitmapElement extends DrawElement {

    public Bitmap bitmap;
    public float rotation, translateX, translateY;


    @Override
    public final int estimateSizeKb() {
        // The bitmap's allocated bytes in whole KB, plus 2. For example, an allocation of 40000
        // bytes gives 39 + 2 = 41.
        return bitmap.getAllocationByteCount() / 1024 + 2;
    }

    /**
     * The field order here must match write exactly. The stored layer is mapped through lm, and
     * local is cleared to mark the element as received rather than drawn here.
     */
    public DrawElement read(DataInputStream dis, LayerMapper lm) throws IOException {
        rotation = dis.readFloat();
        translateX = dis.readFloat();
        translateY = dis.readFloat();
        layer = lm.mapLayer(dis.readChar());
        width = dis.readShort();
        height = dis.readShort();
        bitmap = IoUtils.readBitmap(dis);
        local = false;
        return this;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        dos.writeFloat(rotation);
        dos.writeFloat(translateX);
        dos.writeFloat(translateY);
        dos.writeChar(layer);
        dos.writeShort(width);
        dos.writeShort(height);
        IoUtils.writeBitmap(bitmap, dos);
    }

    @Override
    public void release() {
        // After recycling, the bitmap can't be drawn, so this element must not be drawn again.
        bitmap.recycle();
    }

    @Override
    void drawContent(Canvas canvas) {
        // Rotation comes before translation, so the offset is applied along the rotated axes.
        canvas.rotate(rotation);
        canvas.translate(translateX, translateY);
        canvas.drawBitmap(bitmap, 0, 0, DrawElement.bitmapPaint);
    }
}
