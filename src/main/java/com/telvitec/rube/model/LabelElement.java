/*
 * A text label element, stored as position, layer, text, rotation, size, colour, page size and
 * font name. On read, the typeface is looked up by font name. Drawing uses the shared text paint
 * and puts each line of text one text size below the one before it.
 */
package com.telvitec.rube.model;

import android.graphics.Canvas;
import android.graphics.Typeface;

import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.FontManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LabelElement extends DrawElement {

    public String text;
    public String fontName;
    public float textSize, rotation, x, y;
    public int color;
    public Typeface typeface;

    public int estimateSizeKb() {
        // Counts characters, not encoded bytes. A 100-character text with a 10-character font name
        // gives 0 + 2 = 2.
        return (text.length() + fontName.length()) / 1024 + 2;
    }

    /**
     * The fields are read in exactly the order write emits them; the layer is remapped through lm.
     */
    public DrawElement read(DataInputStream dis, LayerMapper lm) throws IOException {
        x = dis.readFloat();
        y = dis.readFloat();
        layer = lm.mapLayer(dis.readChar());
        text = dis.readUTF();
        rotation = dis.readFloat();
        textSize = dis.readFloat();
        color = dis.readInt();
        width = dis.readShort();
        height = dis.readShort();
        fontName = dis.readUTF();
        // The typeface is rebuilt from the name each time, because only the name is serialized.
        typeface = FontManager.getInstance(AppState.getContext()).getTypeface(fontName);
        local = false;
        return this;
    }

    public void write(DataOutputStream dos) throws IOException {
        dos.writeFloat(x);
        dos.writeFloat(y);
        dos.writeChar(layer);
        dos.writeUTF(text);
        dos.writeFloat(rotation);
        dos.writeFloat(textSize);
        dos.writeInt(color);
        dos.writeShort(width);
        dos.writeShort(height);
        dos.writeUTF(fontName);
    }

    public void release() {
    }

    @Override
    void drawContent(Canvas canvas) {
        // textPaint is static and shared by every label, so colour, size and typeface are all set
        // on every draw to stop one label's settings carrying into the next.
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        canvas.rotate(rotation);
        // Each line drawn moves the canvas down by textSize. With "a\nb" at size 20, "b" lands at
        // y + 20; trailing empty lines are dropped by split.
        for (String line : text.split("\n")) {
            canvas.drawText(line, x, y, textPaint);
            canvas.translate(0, textSize);
        }
    }
}
