/*
 * Builds PatternDrawable page styles from line, stripe and dot patterns, tinted with the color
 * saved in page_style_prefs. getStyle gives icon patterns at spacing 1. getPreviewStyle applies
 * the saved spacing and sets the bounds to the page canvas so drawOnPage can run directly. All
 * patterns share the PatternDrawable's paint, so each one first resets the alpha and paint style
 * it needs.
 */
package com.telvitec.rube.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.telvitec.rube.R;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.view.CanvasView;

public class PageStyles {
    public final SharedPreferences prefs;
    private final float gridSize;


    public PageStyles(Context context) {
        prefs = context.getSharedPreferences("page_style_prefs", Context.MODE_PRIVATE);
        gridSize = context.getResources().getDimension(R.dimen.icon_style_grid_size);
    }

    /**
     * Ids 1 to 4 pick a combination of patterns; 0 and any other id fall back to plain horizontal
     * lines and record style id 0.
     */
    private PatternDrawable createStyle(int id, float spacing) {
        switch (id) {
            case 1:
                return new PatternDrawable(
                        id,
                        spacing,
                        new HorizontalLines(gridSize, .5f, 1),
                        new VerticalLines(gridSize, .5f, 1)
                );
            case 2:
                return new PatternDrawable(
                        id,
                        spacing,
                        new DotGrid(gridSize, .5f, 1)
                );
            case 3:
                return new PatternDrawable(
                        id,
                        spacing,
                        new HorizontalLines(gridSize, 1, .4f,.4f,.4f,.4f,1.6f)
                );
            case 4:
                return new PatternDrawable(
                        id,
                        spacing,
                        new HorizontalLines(gridSize, .5f, .8f),
                        new Stripes(gridSize, 1.3f, .8f, 1.6f)
                );
            case 0:
            default:
                return new PatternDrawable(
                        0,
                        spacing,
                        new HorizontalLines(gridSize, .5f, 1)
                );
        }
    }

    /**
     * Spacing 1 leaves the canvas unscaled, so icons show the patterns at their base grid size
     * whatever spacing is saved.
     */
    public PatternDrawable getStyle(int styleId) {
        PatternDrawable pattern = createStyle(styleId, 1);
        pattern.setColor(prefs.getInt("color", 0xff33b5e5));
        return pattern;
    }

    public PatternDrawable getPreviewStyle(int styleId) {
        // Without saved values the preview uses spacing 2 and the same default color that
        // StylePickerListener starts from.
        PatternDrawable pattern = createStyle(styleId, prefs.getFloat("spacing", 2));
        pattern.setColor(prefs.getInt("color", 0xff33b5e5));
        // Bounds are set here because drawOnPage reads them directly; only the Drawable draw path
        // copies them from getBounds.
        pattern.bounds.set(0, 0, CanvasView.canvasSize.x, CanvasView.canvasSize.y);
        return pattern;
    }

    private static class HorizontalLines extends Pattern {

        HorizontalLines(float size, float unit, float... dash) {
            super(size, unit, dash);
        }

        @Override
        public void draw(Canvas canvas, float spacing, Paint paint, float width, float height) {
            // Forcing full alpha undoes the lowered alpha that Stripes leaves on the shared paint,
            // which style 4 would otherwise carry into its lines on the next draw.
            paint.setColor(paint.getColor() | 0xff000000);
            paint.setStyle(Paint.Style.STROKE);

            // Lines are spaced by successive nextLength() values times scale. reset() restarts
            // the sequence on every draw.
            float y = scale * offset;
            reset();
            while (y <= height) {
                canvas.drawLine(0, y, width, y, paint);
                y += (nextLength() * scale);
            }
        }
    }

    private static class Stripes extends Pattern {

        Stripes(float size, float unit, float... dash) {
            super(size, unit, dash);
        }

        @Override
        public void draw(Canvas canvas, float spacing, Paint paint, float width, float height) {
            // The mask keeps the RGB and limits alpha to the 0x66 bits, so the stripes stay
            // translucent over the lines drawn before them.
            paint.setColor(paint.getColor() & 0x66ffffff); // 40% alpha
            paint.setStyle(Paint.Style.FILL);

            float startY = scale * offset;
            reset();
            while (startY <= height) {
                // Each stripe consumes two sequence values: the first is its height, the second
                // the gap before the next stripe.
                float endY = startY + (nextLength() * scale);
                canvas.drawRect(0, startY, width, endY, paint);
                startY = endY + (nextLength() * scale);
            }
        }
    }

    private static class VerticalLines extends Pattern {

        VerticalLines(float size, float unit, float... dash) {
            super(size, unit, dash);
        }

        @Override
        public void draw(Canvas canvas, float spacing, Paint paint, float width, float height) {
            paint.setColor(paint.getColor() | 0xff000000);
            paint.setStyle(Paint.Style.STROKE);

            float x = scale * offset;
            reset();
            while (x <= width) {
                canvas.drawLine(x, 0, x, height, paint);
                x += (nextLength() * scale);
            }
        }
    }

    private static class DotGrid extends Pattern {
        /**
         * This is a second sequence with the same dashes, used only to step rows while this
         * instance steps columns; it is never drawn.
         */
        private final VerticalLines lines;

        DotGrid (float size, float unit, float... dash) {
            super(size, unit, dash);
            lines = new VerticalLines(size, unit, dash);
        }

        @Override
        public void draw(Canvas canvas, float spacing, Paint paint, float width, float height) {
            paint.setColor(paint.getColor() | 0xff000000);
            paint.setStyle(Paint.Style.FILL);

            // Dividing by spacing cancels the canvas scale set in PatternDrawable. At spacing 2
            // the radius is 0.75 times Dimens.density in units drawn at double size, so dots keep
            // the same on-screen size.
            float size = 1.5f * Dimens.density / spacing;

            float x = scale * offset;
            reset();
            while (x <= width) {
                float y = scale * offset;
                lines.reset(); // restart the vertical sequence for each column
                while (y <= height) {
                    canvas.drawCircle(x, y, size, paint);
                    y += (lines.nextLength() * scale);
                }
                x += (nextLength() * scale);
            }
        }

    }
}
