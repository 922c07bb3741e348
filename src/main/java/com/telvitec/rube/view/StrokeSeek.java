/*
 * Draws a circular seek control: a spiral track of two turns, a darker stroke over the part of it
 * that the current angle covers, a themed thumb drawable at the end of that progress, and a curve
 * painted with a preview paint. setPosition and animateTo both end in setAngle, which cuts the
 * progress path out of the spiral with a PathMeasure and moves the thumb. onDraw draws the track
 * in a canvas turned by the rotation field, while the thumb bounds already include that rotation.
 */
package com.telvitec.rube.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.util.ViewUtils;

public class StrokeSeek extends View {

    private static final DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private final float radius;
    private final Path pointerPath;
    private final Paint outlinePaint;
    private final Path progressPath;
    private final Path arcPath;
    private final PathMeasure pathMeasure;
    /**
     * Measured once; setAngle divides it by 4π, so an angle in radians maps to a fraction of both
     * turns.
     */
    private final float pathLength;
    private final Paint highlightPaint;
    private final Paint strokePaint;
    private final Drawable thumb;
    private final Paint fillPaint;
    /**
     * get returns the field, and set goes through setAngle, so each animated frame also rebuilds
     * the progress path and the thumb bounds.
     */
    private final Property<StrokeSeek, Float> angleProperty = new Property(Float.class, "angle") {
        public Float readAngle(StrokeSeek object) {
            return object.angle;
        }

        public void writeAngle(StrokeSeek object, Float value) {
            object.setAngle(value);
        }

        @Override
        public Object get(Object object) {
            return readAngle((StrokeSeek) object);
        }

        @Override
        public void set(Object object, Object value) {
            writeAngle((StrokeSeek) object, (Float) value);
        }
    };
    private float angle = 0;
    /**
     * In degrees, unlike angle; setPosition sets it opposite to angle so the end of the progress
     * is turned back to the top.
     */
    private float rotation;

    public StrokeSeek(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 60 * density;

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFCCCCCC);
        strokePaint.setStrokeWidth(1.5f * density);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        highlightPaint = new Paint(strokePaint);
        highlightPaint.setColor(0xFF666666);

        // With step 1.5dp, points half a turn apart differ by 100 steps of 0.02 * step, which puts
        // neighbouring turns 3dp apart.
        arcPath = createArcPath(radius, density * 1.5f);
        progressPath = new Path();
        pathMeasure = new PathMeasure(arcPath, false);
        pathLength = pathMeasure.getLength();

        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.thumb});
        thumb = a.getDrawable(0);
        a.recycle();
        thumb.setCallback(this);
        thumb.setState(getDrawableState());

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ViewUtils.getThemeColor(context, android.R.attr.colorAccent));
        fillPaint.setAntiAlias(true);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(AppState.StrokeSettings.getStrokeColor());

        float x = (int) (72 * Dimens.density);
        pointerPath = new Path();
        pointerPath.moveTo(x * 2, 0);
        pointerPath.cubicTo(9 * x / 2, x * 2 / 3, x / 2, 4 * x / 3, 3 * x, 2 * x);
    }

    /**
     * Each of the 200 steps advances π/50, so i = 200 reaches 4π, two full turns, while r shrinks
     * linearly from radius + 2*step to radius - 2*step. Since x = r·sin and y = -r·cos with y
     * pointing down, angle 0 is straight up and the spiral runs clockwise.
     */
    private Path createArcPath(float radius, float step) {
        Path path = new Path();
        path.moveTo(0, -radius - step*2);
        for (int i = 1; i <= 200; i++) {
            float r = radius + step * (2 - 0.02f * i);
            path.lineTo((float) (r * Math.sin(Math.PI * i / 50)), -(float) (r * Math.cos(Math.PI * i / 50)));
        }
        return path;
    }

    /**
     * Centres the thumb on a circle of the plain radius around (h/2, h/2), the same centre onDraw
     * translates to. With the values setPosition produces, angle and rotation cancel: position 5
     * gives π/2 + (-90° as radians) = 0, so the thumb sits at the top.
     */
    private void updateThumbBounds() {
        int width = thumb.getIntrinsicWidth();
        int height = thumb.getIntrinsicHeight();
        int center = getHeight() / 2;
        double a = angle + rotation * Math.PI / 180;
        int l = (int) (radius * Math.sin(a)) + center - width / 2;
        int t = center - (int) (radius * Math.cos(a)) - height / 2;
        int r = l + width;
        int b = t + height;
        thumb.setBounds(l, t, r, b);
        Drawable background = getBackground();
        if (background != null) {
            background.setHotspotBounds(l, t, r, b);
        }
    }

    /**
     * Keeps the spiral's prefix in proportion to angle; angle π, for example, yields a quarter of
     * pathLength.
     */
    private void setAngle(float angle) {
        this.angle = angle;
        progressPath.reset();
        pathMeasure.getSegment(0, pathLength * angle / (4 * (float) Math.PI), progressPath, true);
        updateThumbBounds();
        invalidate();
    }

    /**
     * Ten position units make a half turn: position 10 gives angle π and rotation -180°.
     */
    public void setPosition(float position) {
        this.rotation = -(180 * position / 10);
        setAngle((float) (Math.PI * position / 10));
    }

    /**
     * Animates only the angle over 80 ms and leaves rotation as setPosition last set it, so the
     * thumb travels around the circle; auto-cancel stops a still-running animation of the same
     * property.
     */
    public void animateTo(int position) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, angleProperty, (float) (Math.PI * position / 10));
        anim.setAutoCancel(true);
        anim.setDuration(80);
        anim.setInterpolator(interpolator);
        anim.start();
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (thumb.setState(getDrawableState())) {
            invalidateDrawable(thumb);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        thumb.jumpToCurrentState();
    }

    /**
     * save/restore limits the rotation to the track and the progress; the thumb is drawn
     * afterwards because its bounds already include the rotation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(pointerPath, outlinePaint);

        int center = getHeight() / 2;
        canvas.save();
        canvas.translate(center, center);
        canvas.rotate(rotation);
        canvas.drawPath(arcPath, strokePaint);
        canvas.drawPath(progressPath, highlightPaint);
        canvas.restore();
        thumb.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateThumbBounds();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || thumb == who;
    }

    /**
     * Changes only the width of the preview curve; its colour stays as read from the stroke
     * settings at construction.
     */
    public void setStrokeSize(float sz) {
        outlinePaint.setStrokeWidth(sz);
        invalidate();
    }
}
