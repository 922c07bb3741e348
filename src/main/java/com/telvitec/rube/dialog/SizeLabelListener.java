/*
 * Keeps a seekbar's label showing base plus progress, either as a square size or as a plain count.
 */
package com.telvitec.rube.dialog;

import android.widget.SeekBar;
import android.widget.TextView;

public class SizeLabelListener implements SeekBar.OnSeekBarChangeListener {
    private final TextView label;
    private final boolean square;
    private final int base;

    public SizeLabelListener(TextView label, boolean square, int base) {
        this.label = label;
        this.square = square;
        this.base = base;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With base 4 and progress 2, the label reads 6 x 6 when square, otherwise 6.
        int number = base + progress;
        label.setText(square ? (number + " x " + number) : Integer.toString(number));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
