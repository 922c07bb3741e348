/*
 * Picks an icon for the page type created last, reading the new_page_prefs keys the dialog writes.
 * The icon is shown rounded with a gradient on a controller ImageView, or the controller is hidden
 * when nothing applies.
 */
package com.telvitec.rube.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.telvitec.rube.R;
import com.telvitec.rube.page.ColorIcon;
import com.telvitec.rube.util.RoundOutline;

// Shows an icon for the last used page type on a controller view
public class PagePreview {
    private final Context context;
    private final float radius;
    private final Paint paint;
    private final RoundOutline outline;


    public PagePreview(Context context) {
        this.context = context;
        radius = context.getResources().getDimension(R.dimen.new_page_controller_icon_radius);
        outline = new RoundOutline(radius);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, 1, 0x33ffffff, 0x11000000, Shader.TileMode.CLAMP));
    }

    public void applyPreview(View controller) {
        Drawable drawable = null;
        SharedPreferences prefs = context.getSharedPreferences("new_page_prefs", Context.MODE_PRIVATE);
        // With no saved type the default -1 matches no case, so drawable stays null and the
        // controller is hidden.
        int lastType = prefs.getInt("last_type_used", -1);
        int value = prefs.getInt("last_used_value", 0);
        switch (lastType) {
            case 0:
                // A color page is previewed only when its saved value is fully opaque; any lower
                // alpha leaves the controller hidden.
                if (Color.alpha(value) == 0xff)
                    drawable = new ColorIcon(value);
                break;
            case 1:
                PatternDrawable pattern = new PageStyles(context).getStyle(value);
                // Spacing 0.5 halves the canvas scale in PatternDrawable.drawOnPage, so the lines
                // come out twice as dense as on a style icon.
                pattern.spacing = .5f;
                drawable = pattern;
                break;
            case 2:
                // For a game, the saved value is the position in GameFactory.getGameTypes that
                // GameStarter stored.
                drawable = context.getDrawable(GameFactory.getGameTypes()[value]);
                break;
        }
        if (drawable == null)
            controller.setVisibility(View.GONE);
        else {
            ((ImageView)controller).setImageDrawable(new RoundedDrawable(drawable, radius, paint));
            controller.setOutlineProvider(outline);
            controller.setVisibility(View.VISIBLE);
        }
    }
}
