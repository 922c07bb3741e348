package com.telvitec.rube.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.page.PageList;
import com.telvitec.rube.puzzle.PuzzleSource;
import com.telvitec.rube.util.CanvasDrawable;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.GameValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// Click listener for game type start button
// also has all common code for starting the three game types,
// but each has it's own options screen and option to game type conversion
public class GameStarter implements DialogInterface.OnDismissListener, View.OnClickListener {
    // option views (SeekBar or Spinner) in the order of the game's option list,
    // their values are passed to GameFactory.create
    public final List<View> options;

    /**
     * Options are read by index, so their order must match the value order expected by
     * GameFactory.create.
     */
    final NewPageDialog dialog;
    private GameGenerateTask task;
    private PuzzleSource generator;
    private final int gameType;

    public GameStarter(NewPageDialog dialog, int gameType) {
        this.options = new ArrayList<>();
        this.dialog = dialog;
        this.gameType = gameType;
    }

    @Override
    public void onClick(View button) {
        // Runs only once per starter, since task stays set after the first click.
        if (task == null) {
            button.setVisibility(View.GONE);

            // show the obligatory progress bars
            dialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.txt_progress).setVisibility(View.VISIBLE);

            // collect all options into an array
            int [] values = new int[options.size()];
            // values[i] lines up with options order. A view that is neither Spinner nor SeekBar
            // leaves 0.
            int i = 0;
            for (View option : options) {
                // Disabled so the chosen values cannot change while the page is generated.
                option.setEnabled(false);
                if (option instanceof Spinner)
                    values[i] = ((Spinner)option).getSelectedItemPosition();
                else if (option instanceof SeekBar)
                    values[i] = ((SeekBar)option).getProgress();
                i++;
            }

            // create a PuzzleSource instance from array and gameType
            generator = GameFactory.create(gameType, values);

            // create a generator task to run in the background
            task = new GameGenerateTask();
            task.execute(generator);

            // find game index and write new settings to preferences
            int gameIndex = GameFactory.getGameIndex(gameType);
            // Type 2 marks a game page, and the value is its index. The per-game values are read
            // back by showGameOptions to restore the options page.
            dialog.prefs.edit()
                .putInt("last_type_used", 2)
                .putInt("last_used_value", gameIndex)
                .putString("game_values_" + gameIndex, GameValues.join(values))
                .apply();
        }
    }

    // stop any running generation when the dialog closes
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // A cancelled AsyncTask skips onPostExecute, so no page is posted after the dialog is
        // closed.
        if (task != null)
            task.cancel(true);
        if (generator != null)
            generator.cancel();
    }

    // a task that runs the PuzzleSource to generate a list of CanvasDrawable to render
    class GameGenerateTask extends AsyncTask<PuzzleSource, Void, List<CanvasDrawable>> {
            protected List<CanvasDrawable> generate(PuzzleSource... sources) {
                List <CanvasDrawable> elements = null;
                // A null source or a thrown exception leaves elements null. publish then still
                // posts an empty page.
                if (sources[0] != null) {
                    try {
                        elements = sources[0].generate(
                                dialog.screenSize,
                                new Random()
                        );
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
                return elements;
            }

            /**
             * Runs on the UI thread through onPostExecute.
             */
            protected void publish(List<CanvasDrawable> elements) {
                PageList newPage = new PageList();
                if (elements != null)
                    newPage.addAll(elements);
                EventBus.post(10, newPage);
                dialog.dismiss();
            }

            // and public overrides for above in required function signature:
            @Override
            protected List<CanvasDrawable> doInBackground(PuzzleSource... sources) {
                return generate(sources);
            }
            @Override
            protected void onPostExecute(List<CanvasDrawable> elements) {
                publish(elements);
            }
    }
}
