/*
 * Shows color palettes, each an int array of colors, as list rows of up to five color swatches,
 * reusing recycled rows through a view holder.
 */
package com.telvitec.rube.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telvitec.rube.R;
import com.telvitec.rube.view.ColorView;

public class PaletteAdapter extends ArrayAdapter<int[]> {
    private final LayoutInflater inflater;

    public PaletteAdapter(Context context) {
        super(context, R.layout.color_palette_item);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View itemView;
        final ColorViewHolder holder;
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.color_palette_item, parent,
                    false);
            holder = new ColorViewHolder();
            final ViewGroup vg = (ViewGroup) itemView;
            for (int i = 0; i < holder.colorViews.length; ++i) {
                // The swatch views are children 2 through 6 of the row layout.
                holder.colorViews[i] = (ColorView) vg.getChildAt(2 + i);
            }
            // The holder is stored as the tag, so recycled rows skip these child lookups.
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ColorViewHolder) itemView.getTag();
        }

        final int[] palette = getItem(position);
        // Palettes are expected to hold at most five colors, the holder's swatch count.
        for (int i = 0; i < palette.length; ++i) {
            holder.colorViews[i].setColor(palette[i]);
        }
        return itemView;
    }

    static final class ColorViewHolder {
        final ColorView[] colorViews = new ColorView[5];
    }
}
