/*
 * Draws a pill-shaped on/off switch whose knob, a circle carrying an animated pencil, slides from
 * left to right, with the view's alpha used as slide progress rather than opacity. setChecked
 * starts, snaps or reverses the pencil animation, then animates or sets alpha to 1 or 0. onDraw
 * offsets the knob, its clip and the pencil by travel times alpha and draws a highlight line up to
 * that point. onSetAlpha refreshes the outline so the elevation shadow follows the knob too.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.util.Interpolators;
import com.telvitec.rube.util.ViewUtils;

public class PenToggleView extends View {

    private final RectF bounds;

    private final Paint fillPaint;
    private final Paint strokePaint;

    final float travel;
    final Drawable circleDrawable;
    private final AnimatedVectorDrawable pencilDrawable;

    private final Path circlePath;

    private final float radius;

    private boolean checked = false;

    private final float thinStrokeWidth;
    private final float thickStrokeWidth;

    private final float lineStartX;
    private final float lineY;

    private final int accentColor;
    private final int grayColor;
    private final int highlightColor;

    public PenToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();

        final float d = res.getDisplayMetrics().density;
        // The track is 80 by 32 dp, inset 8 dp: at density 2 it is (16, 16, 176, 80), giving a
        // corner radius of 32.
        bounds = new RectF(8 * d, 8 * d, 88 * d, 40 * d);
        radius = bounds.height() / 2;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        // Knob radius is 2 dp less than half the track height, 28 px at density 2.
        float sz = bounds.height() / 2 - 2 * d;
        float cy = bounds.centerY();
        float cx = bounds.left + bounds.height() / 2;
        // Distance between the knob centers at the two ends: at density 2, from 48 to 144, so 96
        // px.
        travel = bounds.right - bounds.height() / 2 - cx;

        circleDrawable = context.getDrawable(R.drawable.bg_orange_circle);
        circleDrawable.setBounds((int) (cx - sz), (int) (cy - sz), (int) (cx + sz), (int) (cy + sz));
        // Callbacks let both drawables invalidate this view; verifyDrawable accepts them.
        circleDrawable.setCallback(this);

        circlePath = new Path();
        // Clip for the knob at its left position; onDraw shifts it with the canvas.
        circlePath.addCircle(cx, cy, sz, Path.Direction.CW);

        pencilDrawable = (AnimatedVectorDrawable) context.getDrawable(R.drawable.ic_pencil_toggle);
        pencilDrawable.setCallback(this);
        float psz = 16 * d;
        pencilDrawable.setBounds((int) (cx - psz / 2), (int) (cy - psz / 2),
                (int) (cx + psz / 2), (int) (cy + psz / 2));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        thinStrokeWidth = 2 * d;
        thickStrokeWidth = 6 * d;

        // The progress line starts 2 dp inside the pencil's left edge and 1 dp above its bottom.
        lineStartX = cx - psz / 2 + 2 * d;
        lineY = cy + psz / 2 - d;

        accentColor = ViewUtils.getThemeColor(context, android.R.attr.colorAccent);
        grayColor = res.getColor(R.color.gray);
        highlightColor = 0x66fffd39;

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect r = circleDrawable.getBounds();
                // Uses the same offset as onDraw, so the elevation shadow moves with the knob.
                int dx = (int) (travel * getAlpha());
                outline.setOval(r.left + dx, r.top, r.right + dx, r.bottom);
            }
        });
    }

    private boolean tryReverse() {
        boolean result = false;
        try {
            // Looks up reverse by reflection on the drawable's own class; any failure is logged
            // and returns false, so the caller resets instead.
            pencilDrawable.getClass().getDeclaredMethod("reverse").invoke(pencilDrawable);
            result = true;
        } catch (Exception e) {
            Logger.logError(e);
        }
        return result;
    }

    public void setChecked(boolean checked, boolean animate) {
        // The drawable changes only on a real state change, while alpha is set on every call, so
        // repeating the current state still moves the knob to its end.
        if (checked != this.checked) {
            this.checked = checked;
            invalidate();
            if (animate && this.checked) {
                pencilDrawable.start();
            } else if (checked) {
                // show the checked state without animating
                pencilDrawable.start();
                pencilDrawable.stop();
            } else if (!animate || !tryReverse()) {
                pencilDrawable.reset();
            }
        }
        // Alpha drives the knob position and the highlight, not the opacity.
        if (animate)
            animate().alpha(this.checked ? 1.0f : 0.0f).setInterpolator(Interpolators.getFastOutSlowIn());
        else
            setAlpha(this.checked ? 1.0f : 0.0f);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passes pressed and other states on to the knob drawable.
        circleDrawable.setState(getDrawableState());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw outline
        strokePaint.setColor(isPressed() ? accentColor : grayColor);
        strokePaint.setStrokeWidth(thinStrokeWidth);
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);

        // draw circle
        float dx = travel * getAlpha();
        canvas.save();
        canvas.translate(dx, 0);
        // The clip is applied after the translate, so it moves with the knob.
        canvas.clipPath(circlePath);
        circleDrawable.draw(canvas);
        canvas.restore();

        // draw pencil progress line
        strokePaint.setColor(accentColor);
        strokePaint.setStrokeWidth(thinStrokeWidth);
        // The thin accent line spans the full travel; the thick highlight covers it up to the
        // knob's offset.
        canvas.drawLine(lineStartX, lineY, lineStartX + travel, lineY, strokePaint);
        strokePaint.setColor(highlightColor);
        strokePaint.setStrokeWidth(thickStrokeWidth);
        canvas.drawLine(lineStartX, lineY, lineStartX + dx, lineY, strokePaint);

        // draw pencil
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(dx, 0);
        pencilDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // The outline is recomputed on each alpha step; returning true keeps the view opaque,
        // since alpha is handled in onDraw.
        invalidateOutline();
        return true;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, the drawables' invalidations, including the pencil's animation frames,
        // would not redraw the view.
        return super.verifyDrawable(who) || circleDrawable == who || pencilDrawable == who;
    }
}
