/*
 * Builds a 9x9 sudoku page from SudokuGenerator's cells. It turns the cells into characters row by
 * row and returns the character grid plus thin and thick GridLines over one centred square. It
 * returns null when the generator returns null.
 */
package com.telvitec.rube.puzzle;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.draw.GridLines;
import com.telvitec.rube.draw.LetterGridView;
import com.telvitec.rube.util.CanvasDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SudokuPuzzleSource implements PuzzleSource {

    private final int difficulty;

    public SudokuPuzzleSource(int puzzleDifficulty) {
        this.difficulty = puzzleDifficulty;
    }

    @Override
    public List<CanvasDrawable> generate(Point canvasSize, Random random) throws IOException {
        int[] cells = new SudokuGenerator(random, difficulty).generate();
        if (cells != null) {
            char[][] values = new char[9][];
            for (int i = 0, index = 0; i < 9; i++) {
                values[i] = new char[9];
                for (int j = 0; j < 9; j++, index++) {
                    // index walks the array row-major as i*9+j, so at least 81 entries are read; a
                    // cell value of -1 becomes '0', the character handed to LetterGridView.
                    values[i][j] = (char) ('1' + cells[index]);
                }
            }
            // Leaves an 8 dp margin on each side of the square, which is centred in the canvas.
            float min = Math.min(canvasSize.x, canvasSize.y) - 2 * 8 * Dimens.density;
            RectF rect = new RectF((canvasSize.x - min) / 2, (canvasSize.y - min) / 2, 0, 0);
            rect.right = rect.left + min;
            rect.bottom = rect.top + min;
            Paint puzzlePaint = new Paint();

            List<CanvasDrawable> list = new ArrayList<>();
            list.add(new LetterGridView(values, puzzlePaint, rect, '0'));
            final Paint thinPaint = new Paint();
            thinPaint.setStyle(Paint.Style.STROKE);
            // Width 0 gives Android's hairline stroke, one pixel wide whatever the density.
            thinPaint.setStrokeWidth(0);
            list.add(new GridLines(thinPaint, rect, 9 + 1));

            final Paint thickPaint = new Paint();
            thickPaint.setStyle(Paint.Style.STROKE);
            thickPaint.setStrokeWidth(Dimens.density);
            list.add(new GridLines(thickPaint, rect, 3 + 1));
            return list;
        } else {
            return null;
        }
    }

    @Override
    public void cancel() {
    }
}
