/*
 * Produces a loop puzzle's drawables. It loads deduction rules from a raw text resource chosen by
 * difficulty and runs LoopGenerator with its stop hook tied to the volatile running flag. It then
 * turns the clue cells into a centred character grid plus vertex markers. cancel clears the flag
 * from another thread, and nothing sets it back, so a cancelled instance stays stopped.
 */
package com.telvitec.rube.puzzle;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.draw.LetterGridView;
import com.telvitec.rube.draw.Markers;
import com.telvitec.rube.util.CanvasDrawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LoopPuzzleSource implements PuzzleSource {

    private final int difficulty;
    private final int size;
    volatile boolean running = true;

    public LoopPuzzleSource(int size, int puzzleDifficulty) {
        this.difficulty = puzzleDifficulty;
        this.size = size;
    }

    @Override
    public List<CanvasDrawable> generate(Point canvasSize, Random random) throws IOException {
        // read rules
        List<LoopGenerator.Rule> rules = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(AppState.getContext().getResources()
                .openRawResource(difficulty == 0 ? R.raw.loop_normal : R.raw.loop_expert)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                rules.add(LoopGenerator.Rule.parse(line));
            }
        }

        LoopGenerator generator = new LoopGenerator(size) {
            @Override
            boolean shouldContinue() {
                return running;
            }
        };
        generator.generate(rules);

        // copy data
        char[][] values = new char[size][];
        // size is passed as the radius, so the clue cells sit at odd c and f, and this copies
        // exactly size rows of size columns. An unknown clue of -1 becomes '0' - 1, which is '/',
        // the character handed to LetterGridView.
        for (int i = 0, c = 1; c < generator.side; i++, c += 2) {
            values[i] = new char[size];
            for (int k = 0, f = 1; f < generator.side; k++, f += 2) {
                int value = generator.grid[c][f];
                values[i][k] = (char) ('0' + value);
            }
        }
        // The square's side is the smaller canvas dimension less a 32 dp margin on each side, and
        // the square is centred in both directions.
        float min = Math.min(canvasSize.x, canvasSize.y) - 2 * 32f * Dimens.density;
        RectF rect = new RectF((canvasSize.x - min) / 2, (canvasSize.y - min) / 2, 0, 0);
        rect.right = rect.left + min;
        rect.bottom = rect.top + min;
        Paint puzzlePaint = new Paint();

        List<CanvasDrawable> drawables = new ArrayList<>();
        drawables.add(new LetterGridView(values, puzzlePaint, rect, '/'));

        Paint pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        // size + 1 matches the number of vertex rows and columns around size clue cells.
        drawables.add(new Markers(pointPaint, rect, size + 1, 2f * 1.5f * Dimens.density));

        return drawables;
    }

    @Override
    public void cancel() {
        this.running = false;
    }
}
