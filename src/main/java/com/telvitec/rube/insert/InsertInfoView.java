/*
 * Text hint whose alpha is used as an animation position rather than a transparency. Below one
 * half it grows an accent-coloured circle at the top right. Above one half it hides the circle and
 * reveals a box behind the text from right to left. The box is laid out around the vertically
 * centred text and stretched into the circle when it is shorter than the circle.
 */
package com.telvitec.rube.insert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvitec.rube.util.ViewUtils;

public class InsertInfoView extends TextView {
    private final RectF bounds = new RectF();
    private final Paint paint = new Paint();
    private final float radius, diameter, padding;

    public InsertInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(ViewUtils.getThemeColor(context, android.R.attr.colorAccent));
        radius = 34*getResources().getDisplayMetrics().density;
        diameter = radius*2;
        padding = 4*getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float alpha = getAlpha();
        // Example: alpha 0.75 gives progress 0.5, so the circle is clipped to its left half and
        // the box and text show in the box's right half.
        if (alpha > 0.5f) {
            alpha = (alpha-0.5f)/0.5f;
            canvas.save();
            canvas.clipRect(0, 0, getWidth()-diameter*alpha, getHeight());
            canvas.drawCircle(getWidth()-radius, radius, radius, paint);
            canvas.clipRect(bounds.width()*(1-alpha), 0, bounds.right, getHeight());
            canvas.drawRect(bounds, paint);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            alpha = alpha*radius/0.5f;
            canvas.drawCircle(getWidth()-radius, radius, alpha, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float textHeight = getLayout().getHeight();
        float textTop = (getHeight()-textHeight)/2-padding;
        bounds.set(0, textTop, getWidth()-diameter, textTop+textHeight+padding+padding);
        float boxHeight = bounds.height();
        if (boxHeight < diameter) {
            // Extends the box by the gap between the circle's left edge and the point where its
            // outline lies half the box height from its centre, so short boxes meet the curve.
            float indent = (float)Math.sqrt(radius*radius-boxHeight*boxHeight/4);
            bounds.right += -indent+radius;
        }
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        return true;
    }
}
