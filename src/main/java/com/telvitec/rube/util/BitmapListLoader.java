/*
 * Decodes numbered frame files from a FrameFiles source through the inherited loader cache, with a
 * cache limit of 16. Files are downsampled by the given sample size, and each bitmap is handed to
 * its BitmapView.
 */
package com.telvitec.rube.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvitec.rube.view.BitmapView;

public class BitmapListLoader extends BitmapLoaderThread<BitmapView> {

    private FrameFiles source;

    public BitmapListLoader(int sampleSize, FrameFiles source) {
        super("BitmapListLoaderThread", 16);

        this.source = source;

        options.inSampleSize = sampleSize;
    }

    /**
     * Only later loads read from the new source; bitmaps already cached under an id stay in the
     * cache.
     */
    public void setSource(FrameFiles source) {
        this.source = source;
    }

    @Override
    void deliver(BitmapView target, Bitmap bitmap) {
        target.setBitmap(bitmap);
    }

    @Override
    Bitmap load(int id) {
        return BitmapFactory.decodeFile(source.fileFor(id).getAbsolutePath(), options);
    }
}
