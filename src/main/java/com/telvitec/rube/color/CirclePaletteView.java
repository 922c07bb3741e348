/*
 * Shows five color handles on a hue wheel, where the angle is the hue and the distance from the
 * centre, as a share of the wheel radius, is the saturation. attach loads a block of five palette
 * colors, links each handle to a swatch in a row, selects the fifth handle and joins the
 * HsvListenerList. A touch picks the nearest handle and drags it, recoloring its swatch and
 * broadcasting its HSV. Other listeners feed changes back through onHsvChanged, which updates only
 * the selected handle. Handles keep their add order as children, while the indicators list is
 * reordered so that its last entry is the latest selection.
 */
package com.telvitec.rube.color;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.view.ColorView;

import java.util.ArrayList;

/**
 * A circular multi-color picker
 */
public class CirclePaletteView extends FrameLayout implements View.OnClickListener, HsvListener
{
    /**
     * Filled by attach; slot i belongs to child handle i.
     */
    public final ColorView[] swatches = new ColorView[5];
    /**
     * Holds the same handles as the children, with the most recently selected one kept last.
     */
    private final ArrayList<ColorIndicatorView> indicators = new ArrayList<>();
    private HsvListenerList manager;
    private ColorIndicatorView selectedIndicator;
    private ColorView selectedSwatch;
    private float centerX;
    private float centerY;
    private float radius;

    public CirclePaletteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        for (int i = 0; i < 5; ++i)
        {
            ColorIndicatorView indicator = new ColorIndicatorView(context, null);
            // Start hues are spaced 72 degrees apart, from 0 to 288, at saturation 0.8 and full
            // value; the tag is the swatch slot.
            indicator.setHSV(new float[]{i * 72, 0.8f, 1f});
            indicator.setTag(i);
            indicators.add(indicator);
            indicator.setScaleX(0.6f);
            indicator.setScaleY(0.6f);
            int size = (int) (indicator.radius + indicator.radius);
            addView(indicator, new LayoutParams(size, size));
        }
        // Requires the background to be a LayerDrawable whose layer 1 is a GradientDrawable.
        GradientDrawable hueWheel = (GradientDrawable) ((LayerDrawable) getBackground()).getDrawable(1);
        hueWheel.setColors(buildHuePalette());
    }

    public static float distanceSquared(final float[] v, float x, float y)
    {
        // The squared distance is enough to compare which handle is nearest, so no square root is
        // needed.
        return (x - v[0]) * (x - v[0]) + (y - v[1]) * (y - v[1]);
    }

    private void select(ColorIndicatorView indicator)
    {
        // Does not clear the previous swatch's selected state, so callers do that first. Every
        // handle animates: the new one to full size and the rest to 0.6.
        selectedIndicator = indicator;
        int swatchIndex = (Integer) selectedIndicator.getTag();
        selectedSwatch = swatches[swatchIndex];
        selectedSwatch.setSelected(true);
        for (ColorIndicatorView v : indicators)
        {
            float scale = v == indicator ? 1 : 0.6f;
            v.animate().cancel();
            v.animate().scaleX(scale).scaleY(scale).setDuration(100);
        }
    }

    private static int[] buildHuePalette()
    {
        int[] hues = new int[361];
        for (int i = 0, h = hues.length - 1; i < hues.length; ++i, --h)
        {
            hues[i] = Color.HSVToColor(new float[]{h, 1, 1});
        }
        return hues;
    }

    private void setButtonPosition(ColorIndicatorView indicator)
    {
        // The hue in degrees becomes the angle, and the saturation scales the radius; y is
        // subtracted so angles grow anticlockwise. Example: hue 90, saturation 0.5, radius 100 and
        // centre (120, 120) give (120, 70).
        double theta = Math.PI * indicator.hsv[0] / 180f;
        float radius = this.radius * indicator.hsv[1];
        float x = centerX + (float) (radius * Math.cos(theta));
        float y = centerY - (float) (radius * Math.sin(theta));
        indicator.setPosition(x, y);
    }

    public void attach(LinearLayout swatches, HsvListenerList m, int group)
    {
        int[] palette = AppState.PaletteStore.getPalette();
        // Group g uses palette entries 5g to 5g+4, so group 2 uses 10 to 14; a group of -1 keeps
        // the constructor colors.
        int offset = group * this.swatches.length;
        for (int i = 0; i < this.swatches.length; ++i)
        {
            ColorIndicatorView indicator = (ColorIndicatorView) getChildAt(i);
            if (group > -1)
            {
                indicator.color = palette[offset + i];
                Color.colorToHSV(indicator.color, indicator.hsv);
                setButtonPosition(indicator);
            }
            // Swatches start at child 1 of the row, and child 0 is skipped. Each swatch's tag is
            // its handle, which onClick reads back.
            this.swatches[i] = (ColorView) swatches.getChildAt(i + 1);
            this.swatches[i].setTag(indicator);
            this.swatches[i].setColor(indicator.color);
            this.swatches[i].setOnClickListener(this);
        }
        manager = m;
        manager.add(this);
        // The fifth handle starts selected, and its color is broadcast so the other listeners
        // start in step.
        select((ColorIndicatorView) getChildAt(4));
        manager.broadcast(this, selectedIndicator.hsv);
    }

    @Override
    public void onHsvChanged(float[] hsv)
    {
        // Move the button only when hue or saturation changed
        if (selectedIndicator.hsv[0] != hsv[0] || selectedIndicator.hsv[1] != hsv[1])
        {
            selectedIndicator.hsv[0] = hsv[0];
            selectedIndicator.hsv[1] = hsv[1];
            setButtonPosition(selectedIndicator);
        }
        // The value is always taken over, then the color and swatch are recomputed from all three
        // components.
        selectedIndicator.hsv[2] = hsv[2];
        selectedIndicator.color = Color.HSVToColor(selectedIndicator.hsv);
        selectedSwatch.setColor(selectedIndicator.color);
    }

    @Override
    public void onClick(View v)
    {
        ColorIndicatorView indicator = (ColorIndicatorView) v.getTag();
        if (selectedIndicator != indicator)
        {
            // Moving the handle to the end of the list marks it as the latest selection, which
            // settles touch ties.
            indicators.remove(indicator);
            indicators.add(indicator);
            selectedSwatch.setSelected(false);
            select(indicator);
            manager.broadcast(this, selectedIndicator.hsv);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height); // Aspect ratio 1:1
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        if (w > 0 && h > 0)
        {
            // Integer division: a width of 301 px puts the centre at 150.
            centerX = w / 2;
            centerY = h / 2;
            // The wheel radius keeps the border dimension inside the view's edge.
            radius = Math.min(w, h) / 2 - getResources().getDimension(R.dimen.color_palette_border);
            for (int i = 0; i < 5; ++i)
            {
                setButtonPosition((ColorIndicatorView) getChildAt(i));
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Pick the indicator nearest to the touch
                float minDist = -1;
                ColorIndicatorView newSelection = null;
                // Scanning from the end with a strict less-than means that, on a tie, the most
                // recently selected handle wins.
                for (int i = 4; i >= 0; --i)
                {
                    ColorIndicatorView candidate = indicators.get(i);
                    float dist = distanceSquared(candidate.position, x, y);
                    if (minDist == -1 || dist < minDist)
                    {
                        minDist = dist;
                        newSelection = candidate;
                    }
                }
                if (newSelection != selectedIndicator)
                {
                    indicators.remove(newSelection);
                    indicators.add(newSelection);
                    selectedSwatch.setSelected(false);
                    select(newSelection);
                }
            // There is no break above: a down event falls through, so the touched point at once
            // sets the selected handle's color.
            case MotionEvent.ACTION_MOVE:
                float dx = x - centerX;
                // Flipped so that up is positive, which matches setButtonPosition.
                float dy = centerY - y;
                // At the exact centre the angle is undefined, so hue and saturation are set to 0.
                if (dx == 0 && dy == 0)
                {
                    selectedIndicator.hsv[0] = 0;
                    selectedIndicator.hsv[1] = 0;
                }
                else
                {
                    double theta = Math.atan2(dy, dx); // Angle from center
                    double radius = Math.sqrt(dx * dx + dy * dy); // Distance from center
                    selectedIndicator.hsv[0] = (float) (180 * theta / Math.PI); // Hue
                    // atan2 gives -180 to 180 degrees, and negative values are moved up by 360.
                    // Example: a touch 50 px straight below the centre gives -90, so the hue is
                    // 270.
                    if (selectedIndicator.hsv[0] < 0)
                    {
                        selectedIndicator.hsv[0] += 360;
                    }
                    // Outside the wheel the saturation is 1, and the handle is placed on the rim
                    // along the same angle.
                    if (radius > this.radius)
                    {
                        selectedIndicator.hsv[1] = 1; // Outside, clamp to the edge
                        x = centerX + (float) (this.radius * Math.cos(theta));
                        y = centerY - (float) (this.radius * Math.sin(theta));
                    }
                    else
                    {
                        selectedIndicator.hsv[1] = (float) (radius / this.radius); // Inside
                    }
                }
                selectedIndicator.setPosition(x, y);
                selectedIndicator.color = Color.HSVToColor(selectedIndicator.hsv);
                selectedSwatch.setColor(selectedIndicator.color);
                // The value is left as it was; only hue and saturation come from the touch.
                manager.broadcast(this, selectedIndicator.hsv);
                break;
        }
        return true;
    }
}
