/*
 * Lists emoji Frames, each drawn by a shared EmojiRenderer into a square bitmap owned by its row
 * view. PLACEHOLDER entries are reported disabled, so spacer cells cannot be tapped.
 */
package com.telvitec.rube.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.telvitec.rube.Messages.Frame;
import com.telvitec.rube.R;

/** Fits the general-use emoji rendering system in a ListView. */
public class EmojiAdapter extends ArrayAdapter<Frame> {
    /** Spacer for positioning the pictures under the category headers. */
    public static final Frame PLACEHOLDER = new Frame();

    private final LayoutInflater inflater;
    /**
     * Pixel width and height of every row bitmap.
     */
    private final int itemSize;
    /**
     * One renderer, whose Canvas, Path and Paint are reused for every row bound.
     */
    private final EmojiRenderer renderer;

    public EmojiAdapter(Context context) {
        super(context, R.layout.emoji_list_item);
        inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        itemSize = resources.getDimensionPixelSize(R.dimen.emoji_picker_bitmap_size);
        renderer = new EmojiRenderer();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Bitmap bitmap;
        // A new row gets a bitmap stored in its tag; a recycled row gets it back from the tag, so
        // binding allocates nothing.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.emoji_list_item, viewGroup, false);
            bitmap = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
            ((ImageView) convertView).setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
            convertView.setTag(bitmap);
        } else {
            bitmap = (Bitmap) convertView.getTag();
        }
        // The previous bitmap gets reused here, but we always draw to all the pixels.
        renderer.drawEmojiTo(getItem(position), bitmap);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Identity comparison against the shared PLACEHOLDER instance; any other Frame counts as
        // enabled.
        return getItem(position) != PLACEHOLDER;
    }
}
