/*
 * Turns drags on a circular dial into a stroke width from 1 to 41. Each press converts the
 * finger's angle around the dial center into one of 20 steps and adds the shortest step change to
 * angleOffset, so several turns can move the width past 20. The size label and preview update
 * live, and hitTest stores the final width in AppState.
 */
package com.telvitec.rube.tools;

import android.content.Context;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.view.StrokeSeek;

public class StrokeTool extends ToolView {

    private StrokeSeek strokeSeek;
    private TextView sizeLabel;

    /**
     * The dial center in pixels on both axes, set in onInflate.
     */
    private int center;
    /**
     * strokeIndex is the width minus one, baseIndex is its value when the panel was shown, and
     * angleOffset is the net number of steps turned since then.
     */
    private int strokeIndex;
    private int baseIndex;
    private int angleOffset;

    public StrokeTool(Context context) {
        super(context, R.layout.tool_stroke);
    }

    @Override
    public ToolResult hitTest(float x, float y, boolean fromDrag) {
        strokeSeek.setPressed(false);
        AppState.StrokeSettings.setStrokeWidth(strokeIndex + 1);
        return ToolResult.keepOpen;
    }

    @Override
    public void onPress(float tx, float ty) {
        strokeSeek.setPressed(true);
        strokeSeek.drawableHotspotChanged(tx, ty);

        float dx = tx - center;
        // The y axis is flipped so that up is positive. The dial center is at (72dp, 72dp).
        float dy = center - ty;

        if (dx != 0 || dy != 0) {
            // Angle around the center, in 20 steps per full turn
            int angle = (int) Math.floor(Math.atan2(dx, dy) * 10 / Math.PI);
            if (angle < 0) {
                angle += 20;
            }

            // Java's remainder keeps the sign, so a negative offset gives -19..0; the +20 check
            // matches the same dial position in that case.
            int currentAngle = angleOffset % 20;
            if (currentAngle == angle || currentAngle + 20 == angle) {
                return;
            }

            // Wraps the step change into -10..10 so that crossing the top counts as a small move:
            // going from step 18 to step 1 gives 1-18 = -17, which becomes +3.
            angle -= currentAngle;
            if (angle > 10) {
                angle -= 20;
            } else if (angle < -10) {
                angle += 20;
            }

            angleOffset += angle;

            // Clamps the width index to 0..40, that is, widths 1 to 41.
            int index = Math.max(0, Math.min(baseIndex + angleOffset, 40));

            // Keeps the offset within one turn beyond either end, so turning back out of an
            // overshoot soon changes the width again. For example, base 39 with offset 21 reaches
            // 60, so the offset becomes 1, which gives 40.
            if (angleOffset + baseIndex <= -20) {
                angleOffset += 20;
            } else if (angleOffset + baseIndex >= 60) {
                angleOffset -= 20;
            }

            if (strokeIndex != index) {
                strokeIndex = index;
                strokeSeek.animateTo(strokeIndex);
                sizeLabel.setText(Integer.toString(strokeIndex + 1));
                // The preview stroke is the width in dp converted to pixels.
                strokeSeek.setStrokeSize((strokeIndex + 1) * Dimens.density);
            }
        }
    }

    @Override
    void onInflate() {
        strokeSeek = (StrokeSeek) findView(R.id.img_seek);
        sizeLabel = (TextView) findView(R.id.txt_seek);
        center = (int) (72 * Dimens.density);
    }

    @Override
    void onViewReady() {
        // Starts from the stored width with a zero offset, so the dial turns relative to where it
        // stood.
        strokeIndex = baseIndex = AppState.StrokeSettings.getStrokeWidth() - 1;
        this.angleOffset = 0;

        sizeLabel.setText(Integer.toString(strokeIndex + 1));
        strokeSeek.setPosition(baseIndex);
        strokeSeek.setStrokeSize((strokeIndex + 1) * Dimens.density);
    }
}
