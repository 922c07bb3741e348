package com.telvitec.rube.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.telvitec.rube.R;

public class FontNameView extends View {

    private String text;
    private Bitmap bitmap;

    private final Rect bitmapRect = new Rect();
    private final Rect drawRect = new Rect();
    private final Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public FontNameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint.setColor(0xff333333);
        textPaint.setTextSize(getResources().getDimension(R.dimen.font_preview_text_size));
    }

    /**
     * Scales the bitmap to the padded height and keeps its aspect ratio. For example, h 60 with 5
     * px top and bottom padding gives a height of 50, so a 300x50 bitmap is 300 wide. This is
     * skipped while any size is zero, and onSizeChanged runs it again later.
     */
    private void fitBitmapToHeight(int h) {
        if (bitmapRect.width() > 0 && bitmapRect.height() > 0 && h > 0) {
            drawRect.set(getPaddingLeft(), getPaddingTop(), 0, h - getPaddingBottom());
            drawRect.right = drawRect.left
                    + drawRect.height() * bitmapRect.width() / bitmapRect.height();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A bitmap takes precedence over text. The text baseline is placed so the glyphs are
        // centred, since ascent is negative.
        if (bitmap != null)
            canvas.drawBitmap(bitmap, bitmapRect, drawRect, textPaint);
        else if (!TextUtils.isEmpty(text))
            canvas.drawText(text, getPaddingLeft(), (getHeight() - textPaint.ascent() -
                    textPaint.descent()) / 2, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBitmapToHeight(h);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (bitmap != null) {
            bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            fitBitmapToHeight(getHeight());
        }

        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
