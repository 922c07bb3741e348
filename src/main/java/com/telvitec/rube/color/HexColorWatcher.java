/*
 * Keeps an EditText in step with the selected color as six uppercase hex digits and broadcasts the
 * user's edits back as HSV. Incoming colors are written into the field, and the stored hex string
 * stops that write from being broadcast again.
 */
package com.telvitec.rube.color;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

/**
 * Manages the view representing the desired color as an RGB hex code
 */
public class HexColorWatcher implements TextWatcher, HsvListener
{

    private final EditText hexField;
    private final HsvListenerList manager;
    private String hex = "";

    public HexColorWatcher(EditText hexField, HsvListenerList manager)
    {
        this.hexField = hexField;
        this.hexField.addTextChangedListener(this);
        this.manager = manager;
        this.manager.add(this);
    }

    private static int parseHexByte(String hex, int index)
    {
        return Integer.parseInt(hex.substring(index, index + 2), 16);
    }

    private static String toHexPair(int value)
    {
        String hex = Integer.toHexString(value);
        // Pads a single digit to two, so 8 becomes "08".
        if (hex.length() < 2)
        {
            return "0" + hex;
        }
        return hex;
    }

    @Override
    public void onHsvChanged(float[] hsv)
    {
        int rgb = Color.HSVToColor(hsv);
        // Example: red 255, green 8 and blue 0 give FF0800. The string is stored before setText so
        // that afterTextChanged can recognise the echo.
        hex = toHexPair(Color.red(rgb)) + toHexPair(Color.green(rgb)) + toHexPair(Color.blue(rgb));
        hex = hex.toUpperCase(Locale.ENGLISH);
        hexField.setText(hex);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Do Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Do Nothing
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Only complete six-character text is parsed, and text equal to the last incoming value is
        // ignored. The comparison is case sensitive, so typing ff0800 after FF0800 still
        // broadcasts.
        if (s.length() == 6 && !TextUtils.equals(hex, s))
        {
            float[] hsv = new float[3];
            String text = s.toString();
            int r = parseHexByte(text, 0);
            int g = parseHexByte(text, 2);
            int b = parseHexByte(text, 4);
            int rgb = Color.rgb(r, g, b);
            Color.colorToHSV(rgb, hsv);
            manager.broadcast(this, hsv);
        }
    }
}
