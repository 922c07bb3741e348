/*
 * Cuts font previews out of one asset image laid out as a grid three tiles wide, each tile 520 by
 * 60 pixels. The tiles are delivered as alpha-only bitmaps to FontNameView targets, with a cache
 * limit of 40.
 */
package com.telvitec.rube.util;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.telvitec.rube.Logger;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.view.FontNameView;

import java.io.InputStream;

public class FontPreviewLoader extends BitmapLoaderThread<FontNameView> {

    private final BitmapRegionDecoder decoder;
    private final Rect region;

    public FontPreviewLoader() {
        super("FontPreviewLoaderThread", 40);

        BitmapRegionDecoder regionDecoder = null;

        // The decoder keeps its own copy of the asset, so the stream is closed once it is made.
        try (InputStream in = AppState.getContext().getResources().getAssets().open("fonts_preview.png")) {
            regionDecoder = BitmapRegionDecoder.newInstance(in, false);
        } catch (Exception e) {
            Logger.logError(e);
        }

        // Stays null if the asset could not be opened, in which case every load returns null.
        decoder = regionDecoder;
        this.region = new Rect(0, 0, 520, 60);

        // Mutable decodes let each decode reuse the previous one's memory through inBitmap.
        options.inMutable = true;
    }

    @Override
    void deliver(FontNameView target, Bitmap bitmap) {
        target.setBitmap(bitmap);
    }

    @Override
    Bitmap load(int id) {
        if (decoder != null) {
            // The tile position comes from the id: id 7 is column 1, row 2, so the region starts
            // at (520, 120).
            region.offsetTo((id % 3) * 520, (id / 3) * 60);
            Bitmap bitmap = decoder.decodeRegion(region, options);
            if (bitmap != null) {
                // The decoded tile becomes the reuse buffer for the next decode, so a separate
                // alpha copy is returned instead of the tile itself.
                options.inBitmap = bitmap;
                return bitmap.extractAlpha();
            }
        }
        return null;
    }
}
