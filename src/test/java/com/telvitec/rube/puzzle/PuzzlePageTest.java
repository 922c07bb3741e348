/*
 * Generates each puzzle from the New page dialog and checks both the data and the drawn page.
 * openGame taps More then New, picks a game by its position in game_list, and collects the option
 * SeekBars in order. create presses Create, waits through Screen.page for page 1, and checks the
 * option values saved for that game. The listener set in start keeps the last PageList the event
 * bus delivers, whose items' private fields hold the cells, frame and word list. solutions and
 * fits check a sudoku independently of the app.
 */
package com.telvitec.rube.puzzle;

import static com.telvitec.rube.dialog.Screen.field;
import static com.telvitec.rube.dialog.Screen.ink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.telvitec.rube.R;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.dialog.NewPageDialog;
import com.telvitec.rube.dialog.Screen;
import com.telvitec.rube.page.PageList;
import com.telvitec.rube.util.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Each puzzle from the New page dialog, with its options, as the page it makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzlePageTest {
	private Screen screen;
	private NewPageDialog dialog;
	private final List<SeekBar> bars = new ArrayList<>();
	private PageList posted;

	@Before
	public void start() {
		screen = new Screen();
		EventBus.register((event, data) -> posted = (PageList) data, 10);
	}

	private void openGame(int index) {
		screen.tap(R.id.toolbar_more, R.id.btn_new);
		dialog = (NewPageDialog) ShadowDialog.getLatestDialog();
		((ViewGroup) dialog.findViewById(R.id.game_list)).getChildAt(index).performClick();
		ViewGroup options = dialog.findViewById(R.id.game_options);
		for (int i = 0; i < options.getChildCount(); i++)
			if (options.getChildAt(i) instanceof SeekBar) bars.add((SeekBar) options.getChildAt(i));
	}

	private Bitmap create(int index, String values) throws Exception {
		dialog.findViewById(R.id.btn_create_game).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.txt_progress).getVisibility());
		Bitmap page = screen.page(1);
		assertTrue(!dialog.isShowing());
		// Option values are saved comma-separated under game_values_ plus the game's index.
		assertEquals(values, screen.activity.getSharedPreferences("new_page_prefs", Context.MODE_PRIVATE)
				.getString("game_values_" + index, null));
		return page;
	}

	/** Asserts ink at the middle of each cell where a value is shown, none where blank. */
	private static void assertCells(Bitmap page, char[][] values, RectF frame, char blank) {
		// Checks a square half a cell wide at each cell centre. With a 450-pixel frame and 9 rows,
		// cell is 50 and box is 12.5, so row 0, column 0 is tested from 12.5 to 37.5 past the
		// frame's corner.
		float cell = frame.width() / values.length, box = cell / 4;
		for (int r = 0; r < values.length; r++)
			for (int c = 0; c < values.length; c++) {
				float x = frame.left + (c + .5f) * cell, y = frame.top + (r + .5f) * cell;
				assertEquals(r + "," + c, values[r][c] != blank, ink(page, x - box, y - box, x + box, y + box));
			}
	}

	@Test
	public void sudokuHasSeventeenOrMoreDigitsAndOneSolution() throws Exception {
		openGame(0);
		bars.get(0).setProgress(10);
		Bitmap page = create(0, "10");
		char[][] values = (char[][]) field(posted.get(0), "values");
		RectF frame = (RectF) field(posted.get(0), "frame");
		assertCells(page, values, frame, '0');
		for (int i = 0; i <= 9; i++) {
			float x = frame.left + i * frame.width() / 9;
			// A thin strip just below the frame's top must carry ink at each of the ten vertical
			// grid lines.
			assertTrue(ink(page, x - 1, frame.top + 2, x + 1, frame.top + 3));
		}
		int[] cells = new int[81];
		int digits = 0;
		for (int i = 0; i < 81; i++)
			if ((cells[i] = values[i / 9][i % 9] - '0') != 0) digits++;
		// Each given digit is lifted out and checked against its row, column and box, so no two
		// givens clash.
		for (int i = 0; i < 81; i++) {
			int digit = cells[i];
			cells[i] = 0;
			assertTrue(digit == 0 || fits(cells, i, digit));
			cells[i] = digit;
		}
		assertEquals(17, digits);
		// The test expects 17 givens at this setting; a solution count capped at 2 that comes back
		// as 1 means the solution is unique.
		assertEquals(1, solutions(cells, 2));
	}

	@Test
	public void loopBoardHasDotsAndClueDigits() throws Exception {
		openGame(1);
		bars.get(0).setProgress(1);
		((Spinner) dialog.findViewById(R.id.combo)).setSelection(1);
		Bitmap page = create(1, "1,1");
		char[][] clues = (char[][]) field(posted.get(0), "values");
		RectF frame = (RectF) field(posted.get(0), "frame");
		// A 5 × 5 board is expected at this setting, and '/' marks a cell with no clue.
		assertEquals(5, clues.length);
		int shown = 0;
		for (char[] row : clues)
			for (char clue : row) {
				assertTrue(clue == '/' || clue >= '0' && clue <= '3');
				if (clue != '/') shown++;
			}
		assertTrue(shown > 0);
		assertCells(page, clues, frame, '/');
		float cell = frame.width() / 5;
		// A dot is expected at each of the 6 × 6 grid corners.
		for (int r = 0; r <= 5; r++)
			for (int c = 0; c <= 5; c++) {
				float x = frame.left + c * cell, y = frame.top + r * cell;
				assertTrue(ink(page, x - 1, y - 1, x + 1, y + 1));
			}
	}

	@Test
	public void wordSearchHasLettersAndItsWordList() throws Exception {
		openGame(2);
		bars.get(0).setProgress(4);
		bars.get(1).setProgress(2);
		((Spinner) dialog.findViewById(R.id.combo)).setSelection(1);
		Bitmap page = create(2, "4,2,1");
		char[][] grid = (char[][]) field(posted.get(0), "values");
		RectF frame = (RectF) field(posted.get(0), "frame");
		assertEquals(10, grid.length);
		for (char[] row : grid)
			for (char letter : row)
				assertTrue(letter >= 'A' && letter <= 'Z');
		assertCells(page, grid, frame, '/');
		List<String> list = new BufferedReader(new InputStreamReader(
				screen.activity.getAssets().open("words/1"))).lines().collect(Collectors.toList());
		@SuppressWarnings("unchecked")
		List<String> words = (List<String>) field(posted.get(1), "words");
		assertEquals(8, words.size());
		for (String word : words)
			assertTrue(word, list.contains(word) && inGrid(grid, word));
		assertTrue(ink(page, 0, frame.bottom + 1, page.getWidth(), page.getHeight()));
	}

	@Test
	public void closingTheDialogWhileAPuzzleIsMadeAddsNoPage() throws Exception {
		openGame(1);
		bars.get(0).setProgress(3);
		View create = dialog.findViewById(R.id.btn_create_game);
		create.performClick();
		// Reads the AsyncTask kept in the Create listener's private task field before the dialog
		// is cancelled.
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(shadowOf(create).getOnClickListener(), "task");
		dialog.cancel();
		Screen.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		Screen.idle();
		// Once the task finishes after the cancel, nothing has been posted and the book is still
		// on page 0.
		assertNull(posted);
		assertEquals(0, BookManager.getPageIndex());
	}

	private static boolean inGrid(char[][] grid, String word) {
		int n = grid.length;
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
				for (int d = 0; d < 9; d++) {
					// d covers nine steps with dx and dy in −1..1: d = 0 gives (−1, −1) and d = 5
					// gives (1, 0), while d = 4 is the zero step and never counts.
					int dx = d % 3 - 1, dy = d / 3 - 1, i = 0;
					// i counts how many letters match from (x, y) along the step, stopping at the
					// grid edge or a mismatch.
					while (i < word.length() && x + i * dx >= 0 && x + i * dx < n && y + i * dy >= 0
							&& y + i * dy < n && grid[y + i * dy][x + i * dx] == word.charAt(i))
						i++;
					if (d != 4 && i == word.length()) return true;
				}
		return false;
	}

	/** Counts solutions of a sudoku (0 = empty), up to limit. */
	private static int solutions(int[] cells, int limit) {
		// Branches on the empty cell where the fewest digits fit, so dead ends show up early.
		int best = -1, fewest = 10;
		for (int at = 0; at < 81; at++) {
			if (cells[at] != 0) continue;
			int count = 0;
			for (int d = 1; d <= 9; d++)
				if (fits(cells, at, d)) count++;
			if (count < fewest) {
				fewest = count;
				best = at;
			}
		}
		// No empty cell left means the grid is full and counts as one solution; a cell where no
		// digit fits adds none.
		if (best < 0) return 1;
		int found = 0;
		for (int d = 1; d <= 9 && found < limit; d++)
			if (fits(cells, best, d)) {
				cells[best] = d;
				// Passing limit − found stops the search once enough solutions are found, so a
				// limit of 2 tells one solution from many.
				found += solutions(cells, limit - found);
			}
		// Clearing the cell undoes the trial digits, so cells is left as it came in.
		cells[best] = 0;
		return found;
	}

	private static boolean fits(int[] cells, int at, int d) {
		int r = at / 9, c = at % 9;
		for (int i = 0; i < 9; i++)
			if (cells[r * 9 + i] == d || cells[i * 9 + c] == d
					|| cells[(r / 3 * 3 + i / 3) * 9 + c / 3 * 3 + i % 3] == d) return false;
		return true;
	}
}
