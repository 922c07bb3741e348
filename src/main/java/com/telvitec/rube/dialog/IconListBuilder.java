/*
 * Wraps each drawable in a RoundedDrawable inside an inflated new_page_icon view. Each icon gets
 * the shared click listener and a rounded outline, then is appended to the given list.
 */
package com.telvitec.rube.dialog;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvitec.rube.R;
import com.telvitec.rube.util.RoundOutline;

// Supporting class to create and neatly wrap page type and
// starter drawables in a new_page_icon layout
public class IconListBuilder {
    private final Context context;
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    private final RoundOutline outline;

    private final Paint paint;
    private final float radius;


    public IconListBuilder(Context context, View.OnClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.listener = listener;

        // One radius serves both the clip in RoundedDrawable and the outline, so the shadow
        // matches the clipped corners.
        radius = context.getResources().getDimension(R.dimen.icon_radius);
        outline = new RoundOutline(radius);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // The gradient runs from y 0 to y 1 because RoundedDrawable scales the canvas to the icon
        // bounds before filling a unit rectangle with this shared paint.
        paint.setShader(new LinearGradient(0, 0, 0, 1, 0x33ffffff, 0x11000000, Shader.TileMode.CLAMP));
    }

    public View addIcon(Drawable drawable, ViewGroup list) {
        ImageView icon = (ImageView)inflater.inflate(R.layout.new_page_icon, list, false);
        icon.setImageDrawable(new RoundedDrawable(drawable, radius, paint));
        icon.setOnClickListener(listener);
        icon.setOutlineProvider(outline);
        list.addView(icon);
        return icon;
    }
}
