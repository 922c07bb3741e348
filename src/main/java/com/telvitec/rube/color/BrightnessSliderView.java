/*
 * Lets the user set the value (brightness) of an HSV color by dragging an indicator along a
 * horizontal or vertical track; the orientation attribute picks the direction. Listeners on the
 * shared HsvListenerList push hue and saturation in through onHsvChanged, which tints the
 * background gradient with the full-brightness color. Touches compute a new value and broadcast
 * it. The track is the view's length minus the indicator size and padding, and the indicator's
 * offset is that length times position, where position is 1 minus the value.
 */
package com.telvitec.rube.color;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A slider for adjusting the color brightness
 */
public class BrightnessSliderView extends FrameLayout implements HsvListener
{
    /**
     * The background tint uses this copy with the value held at 1; the same array is handed to the
     * indicator in onFinishInflate.
     */
    private final float[] hsv = new float[]{0, 0, 1};
    private final boolean vertical;
    private HsvListenerList manager;
    private ColorIndicatorView indicator;
    private int indicatorSize;
    private float position;
    private GradientDrawable gradient;
    private int trackLength;

    public BrightnessSliderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
        vertical = a.getInt(0, LinearLayout.HORIZONTAL) == LinearLayout.VERTICAL;
        a.recycle();
    }

    private void updateIndicator()
    {
        if (vertical)
        {
            indicator.setTranslationY(trackLength * position);
        }
        else
        {
            indicator.setTranslationX(trackLength * position);
        }
    }

    @Override
    public void onHsvChanged(float[] hsv)
    {
        this.hsv[0] = hsv[0];
        this.hsv[1] = hsv[1];
        this.hsv[2] = 1;
        // Position 0 is full brightness: a value of 0.25 gives position 0.75, and on a 200 px
        // track the indicator then sits 150 px along.
        position = 1 - hsv[2];
        indicator.color = Color.HSVToColor(hsv);
        gradient.setColor(Color.HSVToColor(this.hsv));
        updateIndicator();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Expects the layout to hold the gradient view as child 0 and the indicator as child 1;
        // onHsvChanged needs both set.
        indicator = (ColorIndicatorView) getChildAt(1);
        indicator.setHSV(hsv);
        gradient = (GradientDrawable) getChildAt(0).getBackground();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        ViewGroup.LayoutParams iconParams = indicator.getLayoutParams();
        // The indicator's height stands in for its size on both axes.
        indicatorSize = iconParams.height;
        trackLength = vertical ?
                Math.max(0, h - indicatorSize - getPaddingTop() - getPaddingBottom()) :
                Math.max(0, w - indicatorSize - getPaddingLeft() - getPaddingRight());
        updateIndicator();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                position = vertical ? event.getY() : event.getX();
                // The finger holds the indicator's centre, half its size past the padding.
                position = position - indicatorSize / 2f
                        - (vertical ? getPaddingTop() : getPaddingLeft());
                // Example: vertical, touch y 110, indicator 40 and top padding 10 give 80; over a
                // 200 px track that is 0.4, which survives the clamp, so the value becomes 0.6.
                position = position / trackLength;
                position = Math.max(0, Math.min(position, 1));
                hsv[2] = 1 - position;
                indicator.color = Color.HSVToColor(hsv);
                updateIndicator();
                indicator.invalidate();
                // broadcast skips the slider itself, so its own update does not come back to it.
                manager.broadcast(this, hsv);
                break;
        }
        return true;
    }

    public void setManager(HsvListenerList mgr)
    {
        manager = mgr;
        manager.add(this);
    }
}
