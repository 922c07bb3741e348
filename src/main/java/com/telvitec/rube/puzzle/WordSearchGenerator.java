/*
 * Builds a word-search page. generate samples candidate words from a numbered asset list and
 * shuffles them, then places up to wordCount of them in the square letter grid in random
 * directions and fills the remaining cells with random capitals. It sorts the placed words by
 * drawn width and lays out the grid and the word list for a portrait or landscape canvas. The
 * Random given to generate is kept in a field that placement uses, and cancel clears the running
 * flag so the placement loops stop early.
 */
package com.telvitec.rube.puzzle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.widget.TextView;

import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.draw.LetterGridView;
import com.telvitec.rube.util.CanvasDrawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class WordSearchGenerator implements PuzzleSource {

	/**
	 * Step vectors as {dx, dy}. Left-to-right appears four times, so it is picked with probability
	 * 4/9; pure leftward and left-up steps never occur.
	 */
	private static final int[][] DIRS = { { 1, 0 }, { 1, 0 }, { 1, 0 },
			{ 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 }, { 0, -1 }, { -1, 1 } };

	/**
	 * Letters indexed grid[y][x]; 0 marks a free cell until placeWords fills it.
	 */
	private final char[][] grid;
	private final int size;
	private final int wordCount;
	private Random random;
	/**
	 * volatile so that a cancel from another thread is seen by the placement loops.
	 */
	private volatile boolean running = true;
	private final int wordListId;

	/**
	 * Shared by fitsOnLines and the layout loops so their spacing matches WordListPanel, which
	 * computes the same value itself.
	 */
	private static float lineHeight(Paint paint) {
		return Math.abs(paint.ascent() + paint.descent()) * 2f;
	}

	public WordSearchGenerator(int size, int wordCount, int wordListId) {
		grid = new char[size][];
		for (int i = 0; i < size; i++) {
			grid[i] = new char[size];
		}
		this.size = size;
		this.wordCount = wordCount;
		this.wordListId = wordListId;
	}

	/**
	 * Picks a start along one axis so the word stays inside the grid. Step 0 allows any of size
	 * positions, step 1 starts below span, and step -1 starts at margin or later. With size 10 and
	 * a 4-letter word, span is 7 and margin 3, so a backward start lies in 3..9 and the last
	 * letter lands in 0..6.
	 */
	private int pickCoordinate(int direction, int limit, final int margin) {
		int start;
		switch (direction) {
		case 0:
			start = random.nextInt(size);
			break;
		case 1:
			start = random.nextInt(limit);
			break;
		default:
			start = random.nextInt(limit) + margin;
		}
		return start;
	}

	/**
	 * Swaps each slot, from the end down to index 1, with a random slot at or before it, so every
	 * order is equally likely.
	 */
	private static void shuffleWords(String[] words, Random rand) {
		for (int i = words.length - 1; i > 0; i--) {
			int j = rand.nextInt(i + 1);
			String word = words[i];
			words[i] = words[j];
			words[j] = word;
		}
	}

	/**
	 * Tries candidates in shuffled order until wordCount are placed, the array ends or cancel is
	 * called. Null slots, left when the file had fewer lines than candidates, are skipped, as are
	 * words longer than the grid. Each word gets up to 2*size*size random direction-and-start
	 * tries, and words may cross where their letters match.
	 */
	private List<String> placeWords(String[] words) {
		List<String> placed = new ArrayList<String>();
		int attempts = size * size * 2;
		for (int k = 0; running && placed.size() < wordCount && k < words.length; k++) {
			String word = words[k];
			if (word == null)
				continue;
			int length = word.length();
			if (length > size)
				continue;
			// span is how many start positions fit along an axis; margin equals length - 1, the
			// lowest start for a backward step.
			int span = size - length + 1;
			int margin = size - span;
			char[] chars = word.toCharArray();
			for (int l = 0; l < attempts && running; l++) {
				int[] direction = DIRS[random.nextInt(DIRS.length)];
				int x = pickCoordinate(direction[0], span, margin);
				int y = pickCoordinate(direction[1], span, margin);
				if (tryPlace(chars, x, y, direction[0], direction[1])) {
					placed.add(word);
					break;
				}
			}
		}
		// fill the remaining cells with random letters A-Z
		for (char[] gridLine : grid) {
			for (int i = 0; i < size; i++) {
				if (gridLine[i] == 0) {
					gridLine[i] = (char) (random.nextInt(26) + 65);
				}
			}
		}
		return placed;
	}

	/**
	 * Checks whether the word list, in columns as WordListPanel draws them, fits the width. A
	 * column holds height/lh + 1 words, matching the panel, which wraps once y passes bottom.
	 * Because the words are sorted by width, each full column adds its last and widest word plus a
	 * gap of two line heights, and a partial last column adds the final word. With 7 words and 3
	 * per column, the sum is w(words[2]) + gap + w(words[5]) + gap + w(words[6]).
	 */
	private static boolean fitsOnLines(List<String> words, Paint paint, float height,
			float width) {
		float lh = lineHeight(paint);
		float doubleGap = lh * 2f;
		int wordsPerColumn = (int) (height / lh) + 1;
		if (wordsPerColumn < 1)
			return false;
		float sum = 0f;
		for (int i = wordsPerColumn - 1, s = words.size(); i < s; i += wordsPerColumn) {
			sum += paint.measureText(words.get(i)) + doubleGap;
		}
		// An empty list takes this branch, gives a negative sum and so always fits.
		if (words.size() % wordsPerColumn == 0) {
			sum -= doubleGap;
		} else {
			sum += paint.measureText(words.get(words.size() - 1));
		}
		return sum <= width;
	}

	/**
	 * Checks the whole path first and writes only if no cell holds a different letter, so a
	 * rejected word leaves the grid untouched; pickCoordinate keeps the path inside the grid.
	 */
	private boolean tryPlace(char[] word, int x, int y, int dx, int dy) {
		boolean blocked = false;
		int x1 = x;
		int y1 = y;
		for (char c : word) {
			char existing = grid[y1][x1];
			if (existing != 0 && existing != c) {
				blocked = true;
				break;
			}
			x1 += dx;
			y1 += dy;
		}
		if (!blocked) {
			for (char c : word) {
				grid[y][x] = c;
				x += dx;
				y += dy;
			}
		}
		return !blocked;
	}

	/**
	 * Draws words top to bottom in columns inside bounds. It moves right by the width of each
	 * column's last word plus two line heights; because the list is sorted, that word is the
	 * column's widest.
	 */
	private static class WordListPanel implements CanvasDrawable {

		private final List<String> words;
		private final Paint paint;
		private final RectF bounds;

		public WordListPanel(List<String> words, Paint paint, RectF bounds) {
			this.words = words;
			this.paint = paint;
			this.bounds = bounds;
		}

		@Override
		public void drawOnPage(Canvas canvas) {
			float lineHeight = Math.abs(paint.ascent() + paint.descent()) * 2f;
			float y = bounds.top;
			float x = bounds.left;
			float doubleGap = lineHeight * 2f;
			for (String word : words) {
				canvas.drawText(word, x, y, paint);
				float width = paint.measureText(word) + doubleGap;
				y += lineHeight;
				if (y > bounds.bottom) {
					y = bounds.top;
					x += width;
				}
			}
		}
	}

	@Override
	public List<CanvasDrawable> generate(Point canvasSize, Random random)
			throws IOException {
		this.random = random;
		BufferedReader br = new BufferedReader(new InputStreamReader(AppState
				.getContext().getAssets().open("words/" + wordListId)));
		// Keeps four times as many candidates as words wanted, leaving spares for words that fail
		// to fit.
		int numberOfCandidates = wordCount * 4;
		String[] candidates = new String[numberOfCandidates];
		String line;
		int count = 0;
		// reservoir sampling of the non-empty lines
		while ((line = br.readLine()) != null) {
			if (line.isEmpty())
				continue;
			count += 1;
			if (count <= numberOfCandidates) {
				candidates[count - 1] = line;
			} else {
				// A later line replaces a random slot with probability numberOfCandidates/count,
				// which keeps every line equally likely.
				int j = random.nextInt(count);
				if (j < numberOfCandidates)
					candidates[j] = line;
			}
		}
		br.close();
		// Shuffled because reservoir sampling keeps the file's order in the slots it fills first.
		shuffleWords(candidates, random);		
		List<String> words = placeWords(candidates);
		Paint paint = new Paint();
		TextView textView = new TextView(AppState.getContext());
		paint.setTextSize(textView.getTextSize());
		// Sorted by drawn width rounded to whole pixels, with alphabetical order breaking ties;
		// fitsOnLines and WordListPanel depend on this order.
		Collections.sort(words, new Comparator<String>() {

			public int compareByWidth(String s1, String s2) {
				int result = Math.round(paint.measureText(s1)
						- paint.measureText(s2));
				return result == 0 ? s1.compareTo(s2) : result;
			}

			@Override
			public int compare(String lhs, String rhs) {
				return compareByWidth(lhs, rhs);
			}
		});
		float wordListMinMarginOffset = Dimens.density * 64f;
		float margin = Dimens.density * 16f;
		List<CanvasDrawable> drawables = new ArrayList<CanvasDrawable>();
		// Portrait: the grid spans the width and the word list sits below it.
		if (canvasSize.y > canvasSize.x) {
			float d = canvasSize.x - margin * 2f;
			RectF gridFrame = new RectF(0f, 0f, d, d);
			gridFrame.offsetTo(margin, margin);
			float y = gridFrame.bottom;
			y += margin;
			RectF wordListPanel = new RectF(margin, y
					+ wordListMinMarginOffset, canvasSize.x - margin,
					canvasSize.y - margin / 2f);
			// Grows the list upward one line at a time until the words fit or it reaches the space
			// under the grid. The grid then moves down by the space left over, up to
			// wordListMinMarginOffset.
			while (wordListPanel.top > y
					&& !fitsOnLines(words, paint, wordListPanel.height(),
							wordListPanel.width())) {
				wordListPanel.top -= lineHeight(paint);
			}
			if (wordListPanel.top < y)
				wordListPanel.top = y;
			gridFrame.offset(
					0f,
					Math.min(wordListPanel.top - y,
							wordListMinMarginOffset));
			drawables.add(new LetterGridView(grid, new Paint(), gridFrame, '/'));
			drawables.add(new WordListPanel(words, paint, wordListPanel));
		} else {
			float d = canvasSize.y - margin * 2f;
			RectF gridFrame = new RectF(0f, 0f, d, d);
			gridFrame.offsetTo(margin, margin);
			float x = gridFrame.right;
			x += margin;
			RectF wordListPanel = new RectF(x, margin, canvasSize.x - margin,
					canvasSize.y - margin / 2f);
			float preservedLineHeight = lineHeight(paint);
			// Narrows the list from the left one line height at a time for as long as the words
			// still fit the narrower width.
			while (wordListPanel.width() > preservedLineHeight
					&& fitsOnLines(words, paint, wordListPanel.height(),
							wordListPanel.width() - preservedLineHeight)) {
				wordListPanel.left += preservedLineHeight;
			}
			drawables.add(new LetterGridView(grid, new Paint(), gridFrame, '/'));
			drawables.add(new WordListPanel(words, paint, wordListPanel));
		}
		return drawables;
	}

	@Override
	public void cancel() {
		running = false;
	}

}
