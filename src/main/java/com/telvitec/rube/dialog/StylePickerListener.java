package com.telvitec.rube.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.ColorView;

// Handles the color and spacing choice on the page style options page
public class StylePickerListener implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final NewPageDialog dialog;
    private final PatternDrawable pattern;
    private final int styleId;
    private final SharedPreferences prefs;
    private final View preview;
    private final SeekBar spacingBar;
    private ColorView selectedColor;

    public StylePickerListener(NewPageDialog dialog, View stylePage, int styleId) {
        this.dialog = dialog;
        this.styleId = styleId;

        Context context = dialog.getContext();
        PageStyles styles = new PageStyles(context);

        // get previously saved color choice from prefs
        prefs = styles.prefs;

        // create preview pattern and use it as background
        pattern = styles.getPreviewStyle(this.styleId);
        preview = stylePage.findViewById(R.id.page_style_preview);
        preview.setBackground(pattern);

        // spacing bar
        spacingBar = stylePage.findViewById(R.id.seekBar_spacing);
        // Inverse of onProgressChanged: spacing 2 gives progress (2 - 1) * 4 = 4.
        spacingBar.setProgress((int)((pattern.spacing - 1) * 4));
        spacingBar.setOnSeekBarChangeListener(this);

        // findColorView and initialize it with the default selection
        LinearLayout list = stylePage.findViewById(R.id.page_color_list);
        // Same default color as PageStyles.
        int defaultColor = prefs.getInt("color", 0xff33b5e5);

        // use inflater to create array of colores
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int color : AppState.PaletteStore.getPalette()) {
            ColorView cv = (ColorView)inflater.inflate(R.layout.new_page_color_view, list, false);
            cv.setColor(color);
            // Only an exact palette match starts selected. Otherwise selectedColor stays null.
            if (defaultColor == color) {
                // start with the saved color selected
                cv.setSelected(true);
                selectedColor = cv;
            }
            // set this as active listener for all colors
            cv.setOnClickListener(this);
            list.addView(cv);
        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ColorView) {
            // new color selected
            if (selectedColor != null) // nothing is selected if the saved color is not in the palette
                selectedColor.setSelected(false);

            // select new color
            selectedColor = (ColorView)view;
            selectedColor.setSelected(true);

            // change grid line color and redraw
            pattern.setColor(selectedColor.getColor());
            preview.invalidate();
        }
        else if (view.getId() == R.id.btn_create_page) {
            dialog.prefs.edit()
                    .putInt("last_type_used", 1) // 1 = style page
                    .putInt("last_used_value", styleId) // = PageStyles.getPreviewStyle id
                    .apply();
            SharedPreferences.Editor editor = prefs.edit()
                    .putFloat("spacing", pattern.spacing); // style
            // Without a new selection the previously saved color is kept.
            if (selectedColor != null)
                editor.putInt("color", selectedColor.getColor()); // color
            editor.apply();
            // apply updates the in-memory preferences at once, so the new drawable picks up the
            // spacing and color just saved.
            EventBus.post(10, new PageStyles(dialog.getContext()).getPreviewStyle(styleId));
            dialog.dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 gives 1.0, and each step adds 0.25. For example, progress 4 gives 2.0.
        pattern.spacing = 1 + (.25f * progress);
        preview.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
