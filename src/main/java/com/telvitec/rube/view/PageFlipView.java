/*
 * Draws a page fold over a bitmap, using the view's alpha as progress instead of opacity, since
 * onSetAlpha returns true. Below 0.1 only a faint shadow slides in from the left edge. From 0.1
 * up, the fold moves from x 0 to the bitmap width: the part left of it is drawn as is, and the
 * part right of it is mirrored back over it, with shadows at the fold and at the flap's edge.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.telvitec.rube.book.Dimens;

public class PageFlipView extends View {

    private Bitmap bitmap;

    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    private final Paint bitmapPaint = new Paint();
    private final Paint backShadowPaint;
    private final Paint frontShadowPaint;

    private final float shadowWidth;
    private final float backShadowWidth;

    public PageFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Draws the mirrored flap slightly translucent.
        bitmapPaint.setAlpha(220);

        shadowWidth = 15 * Dimens.density;
        frontShadowPaint = new Paint();
        // Both gradients run from dark at x 0 to clear at their width and are clamped beyond it.
        frontShadowPaint.setShader(new LinearGradient(0, 0, shadowWidth, 0,
                0x44000000, 0x00000000, Shader.TileMode.CLAMP));

        backShadowWidth = 20 * Dimens.density;
        backShadowPaint = new Paint();
        backShadowPaint.setShader(new LinearGradient(0, 0, backShadowWidth, 0,
                0x11000000, 0x00000000, Shader.TileMode.CLAMP));
    }

    /**
     * After this the bitmap cannot be used; onDraw draws nothing until setBitmap is called again.
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            float alpha = getAlpha();
            if (alpha < 0.1f) {
                // if the animation hasn't started playing just render the shadow
                canvas.translate((alpha - 0.1f) * backShadowWidth / 0.1f, 0);
                canvas.drawRect(0, 0, backShadowWidth, dstRect.bottom, backShadowPaint);
            } else {
                int w = bitmap.getWidth();

                // render the visible part of the page
                srcRect.left = 0;
                // The fold maps alpha 0.1..1 to 0..width: width 1000 at alpha 0.55 gives 500.
                srcRect.right = (int) ((alpha - 0.1f) * w / 0.9f);
                dstRect.left = 0;
                dstRect.right = srcRect.right;
                canvas.drawBitmap(bitmap, srcRect, dstRect, null);

                // render the rotated part of the page (mirror horizontally)
                srcRect.left = srcRect.right;
                srcRect.right = w;
                dstRect.left = 0;
                // Flap width is whatever lies right of the fold; the scale below mirrors it into
                // the space left of the fold.
                dstRect.right = srcRect.width();
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(srcRect.left, 0);
                canvas.drawRect(0, 0, backShadowWidth, dstRect.bottom, backShadowPaint);
                canvas.scale(-1, 1, 0, 0);
                canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
                // A flap narrower than the shadow gets a shadow only as wide as itself, taken from
                // the faint end of the gradient: a 45 px shadow and a 15 px flap give 15 px from
                // the last third.
                if (dstRect.right < shadowWidth) {
                    canvas.translate(dstRect.right * 2 - shadowWidth, 0);
                    canvas.drawRect(shadowWidth - dstRect.right, 0, shadowWidth, dstRect.bottom,
                            frontShadowPaint);
                } else {
                    canvas.translate(dstRect.right, 0);
                    canvas.drawRect(0, 0, shadowWidth, dstRect.bottom, frontShadowPaint);
                }
                canvas.restore();
            }
        }
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // Returning true tells the framework the view handles alpha itself, so the page is never
        // faded.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap is drawn into the view bounds inset by the background's padding; its height
        // is scaled to fit, while widths are drawn 1:1.
        dstRect.right = w;
        dstRect.bottom = h;

        Drawable background = getBackground();
        if (background != null) {
            Rect p = new Rect();
            background.getPadding(p);
            dstRect.top = p.top;
            dstRect.left = p.left;
            dstRect.right -= p.right;
            dstRect.bottom -= p.bottom;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (bitmap != null) {
            srcRect.bottom = bitmap.getHeight();
            srcRect.right = bitmap.getWidth();
        }

        invalidate();
    }
}
