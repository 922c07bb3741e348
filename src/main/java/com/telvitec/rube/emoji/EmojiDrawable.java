/*
 * Draws one emoji Frame scaled to the drawable's bounds. It keeps a bitmap the size of the bounds
 * and renders into it only after setEmoji or a size change; other draws just blit the cached
 * pixels.
 */
package com.telvitec.rube.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.telvitec.rube.Messages.Frame;

/** Draws an emoji, caching the rendered bitmap. */
public class EmojiDrawable extends Drawable {
    private final EmojiRenderer renderer;
    private final int size;

    /**
     * Null means draw paints nothing.
     */
    private Frame emoji;
    private Bitmap bitmap;
    /**
     * False whenever the cached bitmap does not yet show the current emoji.
     */
    private boolean rendered;

    public EmojiDrawable() {
        // Intrinsic size 1 with its own renderer.
        this(1, new EmojiRenderer());
    }

    /** @param size intrinsic width and height */
    public EmojiDrawable(int size, EmojiRenderer renderer) {
        this.size = size;
        this.renderer = renderer;
    }

    /** Sets the emoji to draw and schedules a redraw. */
    public void setEmoji(Frame emoji) {
        this.emoji = emoji;
        rendered = false;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (emoji != null) {
            Rect bounds = getBounds();
            // A bounds size change reallocates the bitmap and forces a re-render; for example,
            // going from 64x64 to 96x96 bounds creates a new 96x96 bitmap. Bitmap.createBitmap
            // throws for zero width or height, so bounds must be non-empty once an emoji is set.
            if (bitmap == null || bitmap.getWidth() != bounds.width() || bitmap.getHeight() != bounds.height()) {
                bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                rendered = false;
            }
            if (!rendered) {
                rendered = true;
                renderer.drawEmojiTo(emoji, bitmap);
            }
            // Drawn with a null Paint, so the unsupported setAlpha and setColorFilter have no
            // effect.
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Not currently supported.
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Not currently supported.
    }

    @Override
    public int getOpacity() {
        // Pixels outside the emoji are cleared to transparent, so the result is never reported
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }
}
