package com.telvitec.rube.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.page.ColorIcon;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.GameValues;
import com.telvitec.rube.util.WindowDialog;
import com.telvitec.rube.view.CanvasView;

/**
 * Each icon's tag is {kind, value}, where kind uses the same codes as last_type_used: 0 color, 1
 * style, 2 game.
 */
public class NewPageDialog extends WindowDialog implements View.OnClickListener {
    // canvas size used for page generation
    final Point screenSize = CanvasView.canvasSize;
    final SharedPreferences prefs;
    /**
     * Never reset, so a dialog instance acts on only one icon click.
     */
    private boolean clicked = false; // use a simple 'click throttle' to handle only the first click

    public NewPageDialog(Context context) {
        super(context, R.style.BottomDialog);

        // appearance, animation and touch setup
        setCanceledOnTouchOutside(true);
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setContentView(R.layout.new_page_dialog);
        prefs = context.getSharedPreferences("new_page_prefs", Context.MODE_PRIVATE);
        IconListBuilder iconBuilder = new IconListBuilder(context, this);

        // Add icons and listeners for background types
        ViewGroup list = findViewById(R.id.color_list);
        // White is added ahead of the palette so it is always available.
        iconBuilder.addIcon(new ColorIcon(Color.WHITE), list).setTag(new int[] {0, Color.WHITE}); // white background icon
        for (int color : AppState.PaletteStore.getPalette()) // palette background icons
            iconBuilder.addIcon(new ColorIcon(color), list).setTag(new int[] {0, color});

        // Add icons and listeners for page styles
        list = findViewById(R.id.style_list);
        PageStyles style_factory = new PageStyles(context);
        // Five styles, ids 0 to 4, matching the cases in PageStyles.createStyle.
        for (int i = 0; i < 5; i++)
            iconBuilder.addIcon(style_factory.getStyle(i), list).setTag(new int[]{1, i});

        // Add icons and listeners for games
        list = findViewById(R.id.game_list);
        int[] gameTypes = GameFactory.getGameTypes();
        for (int id : gameTypes)
            iconBuilder.addIcon(context.getDrawable(id), list).setTag(new int[]{2, id});
    }

    private void showStyleOptions(int id) {
        ViewGroup pageOptions = findViewById(R.id.game_options);
        ((TextView)pageOptions.findViewById(R.id.title))
                .setText(R.string.lbl_page_style);
        View.inflate(getContext(), R.layout.new_page_style, pageOptions);
        pageOptions.setVisibility(View.VISIBLE);
        slideInAndHide(pageOptions); // transition to options page

        // create a StylePickerListener to handle user style selection
        pageOptions.findViewById(R.id.btn_create_page)
                .setOnClickListener(new StylePickerListener(this, pageOptions, id));
    }

    // Show game options, whose values are collected by a GameStarter listener
    // slideOut = true for flipping from iconPage, otherwise already on options page
    private void showGameOptions(final int gameType, boolean slideOut) {

        // attach listener to this.options and for button
        final GameStarter starter = new GameStarter(this, gameType);

        // pageOptions is a single nested LinearLayout for the flipped options page
        ViewGroup pageOptions = findViewById(R.id.game_options);

        // Array of options for current gameType:
        // this can be understood by reading GameFactory.getGameOptions documentaion
        final int[] optionsArray = GameFactory.getGameOptions(gameType);

        // Set title to 'game-name' by getting first resource string
        ((TextView)pageOptions.findViewById(R.id.title))
                .setText(optionsArray[0]);
        // slideOut is false when showLastPage opens the options directly, since the icon page was
        // never shown.
        pageOptions.setVisibility(View.VISIBLE);
        if (slideOut)
            slideInAndHide(pageOptions); // see below

        // Get game values for use in repopulating options from last selected
        String encoded = prefs.getString(
                "game_values_" + GameFactory.getGameIndex(gameType),
                "");
        // Nothing is saved yet when the string is empty. The count uses length / 4 because the
        // title takes one slot; for example, 9 / 4 = 2 options for loop.
        int[] defaults = GameValues.parseInts(encoded, optionsArray.length / 4); // option size = 4

        // This is the big mess to take all that option data and turn it into buttons
        int optIdx = 1;
        int defaultIdx = 0;
        // optIdx points at a group's label. +1 is its type, and +2 and +3 are its two values.
        while (optIdx < optionsArray.length) {
            switch (optionsArray[optIdx + 1]) {
                case 1:
                case 0:
                    // begin seekbar section
                    // add text title
                    View split = View.inflate(getContext(), R.layout.new_page_info, null);
                    ((TextView) split.findViewById(R.id.title)).setText(optionsArray[optIdx]);
                    TextView infoText = split.findViewById(R.id.txt_info);
                    pageOptions.addView(split);

                    // add seekBar
                    SeekBar seekBar = new SeekBar(getContext());
                    // Type 1 labels the value as "n x n" for square grids.
                    boolean showArea = optionsArray[optIdx + 1] == 1;
                    seekBar.setOnSeekBarChangeListener(
                            new SizeLabelListener(infoText, showArea, optionsArray[optIdx + 2])
                    );
                    // Progress runs from 0 to max - min. For word search grids, 20 - 6 = 14, shown
                    // as 6 to 20.
                    seekBar.setMax(optionsArray[optIdx + 3] - optionsArray[optIdx + 2]);
                    pageOptions.addView(seekBar);
                    // The listener is set before setProgress, so a restored value also updates the
                    // label. Out-of-range values leave progress at 0, the minimum.
                    int val = defaults[defaultIdx];
                    if (val > -1 && val <= seekBar.getMax()) // is in valid range
                        seekBar.setProgress(val);

                    // add to controller array
                    starter.options.add(seekBar);
                    break;
                case 2:
                    // begin spinner/combo box section
                    // add spinner title
                    split = View.inflate(getContext(), R.layout.new_page_combo, null);
                    ((TextView) split.findViewById(R.id.title)).setText(optionsArray[optIdx]);
                    Spinner combo = split.findViewById(R.id.combo);

                    // generate spinner
                    ArrayAdapter adapter = new ArrayAdapter<>(
                            getContext(),
                            android.R.layout.simple_spinner_item,
                            getContext().getResources().getTextArray(optionsArray[optIdx + 2])
                    );
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    combo.setAdapter(adapter);
                    int index = defaults[defaultIdx];
                    boolean validIndex = index > -1 && index < adapter.getCount();
                    // An invalid saved position falls back to the default selection from the
                    // options array.
                    combo.setSelection(validIndex ? index : optionsArray[optIdx+3]);
                    pageOptions.addView(split);


                    // add to controller array
                    starter.options.add(combo);
            }
            // defaultIdx counts options, in the same order as starter.options and the saved
            // values.
            defaultIdx++;
            optIdx += 4; // advance in groups of four
        }

        // create the listener, and final button for page options
        View.inflate(getContext(), R.layout.new_page_game_loader, pageOptions);
        pageOptions.findViewById(R.id.btn_create_game)
                .setOnClickListener(starter);

        // Add a dismiss listener that will clean up after itself
        setOnDismissListener(starter);
    }

    //------------------- Static Methods --------------------------

    public static void showLastPage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("new_page_prefs", Context.MODE_PRIVATE);
        // Color and style pages are posted right away. A game must be generated first, so its
        // options page is opened instead.
        int lastType = prefs.getInt("last_type_used", -1);

        switch (lastType) {
            case 0:
                EventBus.post(10, new ColorIcon(prefs.getInt("last_used_value", Color.WHITE)));
                break;
            case 1:
                EventBus.post(10, new PageStyles(context).getPreviewStyle(prefs.getInt("last_used_value", 0)));
                break;
            case 2:
                NewPageDialog dialog = new NewPageDialog(context);
                int[] gameTypes = GameFactory.getGameTypes();
                int gameIndex = prefs.getInt("last_used_value", -1);
                // A bad stored index shows the icon page rather than failing.
                if (gameIndex >= 0 && gameIndex < gameTypes.length)
                    dialog.showGameOptions(gameTypes[gameIndex], false);
                dialog.show();
                break;
            default:
                new NewPageDialog(context).show();
                break;
        }
    }


    //------------------ Private supporting methods ----------------------

    // hide iconController behind gameOptions
    private void slideInAndHide(View gameOptions) {
        final View iconController = findViewById(R.id.page_options);
        // Starts one controller height down and slides up. The controller is hidden only when the
        // animation ends, so it stays behind the sliding page until then.
        gameOptions.setTranslationY(iconController.getHeight());
        gameOptions.animate().translationY(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                iconController.setVisibility(View.INVISIBLE);
            }
        });
    }

    //-------------------- Overrides -----------------------------

    // Onclick handler
    @Override
    public void onClick(View gameButton) {
        if (!clicked) {
            clicked = true;
            final int[] tag = (int[]) gameButton.getTag();

            // Style and game choices are recorded in preferences only when their page is actually
            // created, by StylePickerListener or GameStarter.
            switch (tag[0]) {
                case 0:
                    EventBus.post(10, new ColorIcon(tag[1]));
                    dismiss();

                    // record successful page creation in shared preferences
                    prefs.edit()
                            .putInt("last_type_used", 0) // 0 = color page
                            .putInt("last_used_value", tag[1]) // = color value
                            .apply();

                    break;
                case 1:
                    showStyleOptions(tag[1]);
                    break;
                case 2:
                    showGameOptions(tag[1], true); // true means flip from icon controller
                    break;
            }
        }
    }
}
