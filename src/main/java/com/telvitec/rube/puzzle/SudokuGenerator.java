/*
 * Builds a Sudoku puzzle from one stored puzzle of 17 clues read from the app's assets. It
 * relabels the digits, reorders the rows within and across bands, swaps some columns and sometimes
 * transposes the grid, then may reveal extra cells taken from the nested exact-cover solver's
 * answer. Cells travel as 0-based digits with -1 for empty: first in a 9x9 grid for shuffling,
 * then as the 81-entry row-major array that generate returns. The shared Random drives every
 * choice, so a seeded Random gives a repeatable puzzle.
 */
package com.telvitec.rube.puzzle;

import com.telvitec.rube.book.AppState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SudokuGenerator {

	private final Random random;
	/**
	 * Number of empty cells that generate fills from the solution; difficulty 7 gives 3, and a
	 * difficulty of 10 or more gives none.
	 */
	private final int clues;

	public SudokuGenerator(Random random, int difficulty) {
		this.random = random;
		this.clues = 10 - difficulty;
	}

	/**
	 * Inside-out Fisher-Yates: each i goes to a random slot k at or before it, and the value that
	 * was in slot k moves to slot i, giving a random ordering of 0..size-1.
	 */
	private int[] permutation(int size) {
		int[] permutation = new int[size];
		for (int i = 0; i < size; i++) {
			int k = random.nextInt(i + 1);
			permutation[i] = permutation[k];
			permutation[k] = i;
		}
		return permutation;
	}

	/**
	 * Deep copy, so the shuffles below can read the old layout while they overwrite grid.
	 */
	private int[][] copyGrid(int[][] grid) {
		int[][] copy = new int[9][];
		for (int i = 0; i < 9; i++) {
			copy[i] = Arrays.copyOf(grid[i], 9);
		}
		return copy;
	}

	private void shuffleGrid(int[][] grid) {
		int[] permutation = permutation(9);
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				// Empty cells hold -1 and are left alone; every digit 0-8 is relabelled through
				// the same permutation.
				if (grid[i][j] > -1)
					grid[i][j] = permutation[grid[i][j]];
			}
		}
		// Whole rows are reordered with an order that keeps each band's three rows together, so
		// boxes stay valid.
		int[][] source = copyGrid(grid);
		int i = 0;
		for (int p : shuffleRowOrder()) {
			grid[i++] = source[p];
		}
		source = copyGrid(grid);
		i = 0;
		// Only the first three columns are permuted, and only among themselves, so they stay
		// inside one box column.
		for (int p : permutation(3)) {
			for (int j = 0; j < 9; j++) {
				grid[j][i] = source[j][p];
			}
			i++;
		}
		// Half the time the grid is also transposed, which swaps the roles of rows and columns.
		if (random.nextBoolean()) {
			source = copyGrid(grid);
			for (int j = 0; j < 9; j++) {
				for (int k = 0; k < 9; k++) {
					grid[j][k] = source[k][j];
				}
			}
		}
	}

	/**
	 * Orders the bands, then the rows inside each band; with band order [2,0,1] and inner order
	 * [1,0,2] for the first band, the first three entries are 7, 6, 8.
	 */
	private int[] shuffleRowOrder() {
		int[] order = new int[9];
		int i = 0;
		for (int position : permutation(3)) {
			for (int index : permutation(3)) {
				order[i++] = index + position * 3;
			}
		}
		return order;
	}

	public int[] generate() throws IOException {
		// Picks a record index below 5000; each record is 17 bytes, so the stream skips index * 17
		// bytes to reach it.
		int index = random.nextInt(5000);
		InputStream input = AppState.getContext().getAssets()
				.open("sudoku");
		input.skip(index * 17);
		byte[] buffer = new byte[17];
		input.read(buffer);
		input.close();
		// each byte encodes the gap to the next clue (byte / 9) and its value (byte % 9)
		int[] numbers = new int[81];
		int i = 0;
		for (byte b : buffer) {
			// Masked so that bytes above 127 don't turn negative; a byte of 20, for example,
			// advances i by 2 and stores digit 3 there.
			int encoded = b & 0xff;
			i += encoded / 9;
			numbers[i++] = 1 + encoded % 9;
		}
		int[][] grid = new int[9][];
		for (int i1 = 0; i1 < 9; i1++) {
			grid[i1] = new int[9];
			for (int j = 0; j < 9; j++) {
				// Cells never set in numbers are still 0 and become -1 (empty); clues become
				// 0-based digits.
				grid[i1][j] = numbers[i1 * 9 + j] - 1;
			}
		}
		shuffleGrid(grid);
		int[] cells = new int[81];
		int j = 0;
		for (int[] row : grid) {
			for (int cell : row) {
				cells[j++] = cell;
			}
		}
		// Extra clues come from the solver's answer for the shuffled puzzle and go on randomly
		// chosen empty cells.
		if (clues > 0) {
			SudokuGenerator.ExactCoverSolver solver = new ExactCoverSolver();
			int[] solution = solver.solve(cells);
			List<Integer> unknownCells = new ArrayList<>();
			for (int u = 0; u < 81; u++) {
				if (cells[u] == -1)
					unknownCells.add(u);
			}
			Collections.shuffle(unknownCells, random);
			for (int i1 = 0; i1 < clues; i1++) {
				int p = unknownCells.get(i1);
				cells[p] = solution[p];
			}
		}
		return cells;
	}

	/**
	 * Backtracking exact-cover solver. Returns the solution only when it is
	 * unique, otherwise null.
	 */
	private static class ExactCoverSolver {

		/**
		 * For each of the 324 constraints, the 9 candidate rows that satisfy it.
		 */
		private final int[][] constraintRows;

		/**
		 * For each of the 729 candidates (cell*9 + digit), its four constraints: cell at 0-80,
		 * box-digit at 81-161, row-digit at 162-242 and column-digit at 243-323. Row 4, column 5,
		 * digit 2 is candidate 371, with constraints 41, 119, 200 and 290.
		 */
		private final int[][] rowConstraints;

		public ExactCoverSolver() {
			constraintRows = new int[324][9];
			rowConstraints = new int[729][4];
			int[] constraintCounts = new int[324];
			int j = 0;
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					for (int number = 0; number < 9; number++) {
						rowConstraints[j][0] = row * 9 + col;
						rowConstraints[j][1] = 81
								+ ((row / 3) * 3 + col / 3) * 9 + number;
						rowConstraints[j][2] = 162 + row * 9 + number;
						rowConstraints[j][3] = 243 + col * 9 + number;
						j++;
					}
				}
			}
			for (j = 0; j < 324; j++)
				constraintCounts[j] = 0;
			// Each constraint is met by exactly 9 candidates, so each list in constraintRows is
			// filled exactly.
			for (int rw = 0; rw < 729; rw++) {
				for (int ck = 0; ck < 4; ck++) {
					int c = rowConstraints[rw][ck];
					constraintRows[c][constraintCounts[c]++] = rw;
				}
			}
		}

		/**
		 * Selects (inc 1) or deselects (inc -1) a candidate. The candidate's own constraints move
		 * by 128 so they never look minimal. Every row sharing one of them changes its block count
		 * in activeRows, and a row that becomes blocked lowers the count of each of its
		 * constraints. The result packs minValue << 16 | minKey for the smallest lowered count,
		 * with minValue 10 if nothing dropped below 10.
		 */
		private int updateCounts(int[] activeRows, int[] constraintCounts,
				int row, int inc) {
			int minValue = 10, minKey = 0;
			int shift = inc * (1 << 7);
			for (int i = 0; i < 4; i++)
				constraintCounts[rowConstraints[row][i]] += shift;
			for (int i = 0; i < 4; i++) {
				int column = rowConstraints[row][i];
				if (inc > 0) {
					for (int k = 0; k < 9; k++) {
						int counterpart = constraintRows[column][k];
						if (activeRows[counterpart]++ == 0) {
							for (int m = 0; m < 4; m++) {
								int c = rowConstraints[counterpart][m];
								if (--constraintCounts[c] < minValue) {
									minValue = constraintCounts[c];
									minKey = c;
								}
							}
						}
					}
				} else {
					for (int k = 0; k < 9; k++) {
						int counterpart = constraintRows[column][k];
						// Mirrors the select path: counts come back only when a row loses its last
						// blocker.
						if (--activeRows[counterpart] == 0) {
							constraintCounts[rowConstraints[counterpart][0]]++;
							constraintCounts[rowConstraints[counterpart][1]]++;
							constraintCounts[rowConstraints[counterpart][2]]++;
							constraintCounts[rowConstraints[counterpart][3]]++;
						}
					}
				}
			}
			return minValue << 16 | minKey;
		}

		/**
		 * Depth-first search over the unknown cells. j counts the choices made,
		 * choiceConstraints[j] is the constraint covered at that depth, and choiceIndices[j] is
		 * which of its 9 rows was taken. In known, -1 marks empty and 0-8 are digits.
		 */
		public int[] solve(int[] known) {
			int solutionCount = 0;
			int knownCount = 0;
			int[] activeRows = new int[729];
			int[] choiceIndices = new int[81];
			int[] constraintCounts = new int[324];
			int[] choiceConstraints = new int[81];
			// Every constraint starts with all 9 candidate rows open.
			Arrays.fill(constraintCounts, 9);
			int[] sol = new int[81];
			for (int i = 0; i < 81; i++) {
				int clue = known[i];
				if (clue >= 0)
					updateCounts(activeRows, constraintCounts, i * 9 + clue, 1);
				if (clue >= 0)
					knownCount++;
				choiceConstraints[i] = -1;
				choiceIndices[i] = -1;
				sol[i] = clue;
			}
			int j = 0, minValue = 10, minKey = 0;
			int v = minValue << 16 | minKey;
			int direction = 1;
			while (true) {
				while (j >= 0 && j < 81 - knownCount) {
					if (direction == 1) {
						minValue = v >> 16;
						minKey = 0xffff & v;
						// The hint from the last updateCounts is reused when it already names a
						// constraint with at most one open row; otherwise all 324 counts are
						// scanned for the one with the fewest options.
						if (minValue > 1) {
							for (int i = 0; i < 324; i++) {
								if (constraintCounts[i] < minValue) {
									minValue = constraintCounts[i];
									minKey = i;
									if (minValue <= 1)
										break;
								}
							}
						}
						choiceConstraints[j] = minKey;
						if (minValue == 0 || minValue == 10) {
							// dead end: step back to the previous choice
							choiceIndices[j--] = -1;
							direction = -1;
						}
					}
					int constraint = choiceConstraints[j];
					// Coming back to this depth, the previous pick is undone before the next open
					// row is tried.
					if (direction == -1 && choiceIndices[j] >= 0)
						updateCounts(activeRows, constraintCounts,
								constraintRows[constraint][choiceIndices[j]], -1);
					int selection = choiceIndices[j] + 1;
					while (selection < 9
							&& activeRows[constraintRows[constraint][selection]] != 0)
						selection++;
					if (selection < 9) {
						v = updateCounts(activeRows, constraintCounts,
								constraintRows[constraint][selection], 1);
						choiceIndices[j++] = selection;
						direction = 1;
					} else {
						choiceIndices[j--] = -1;
						direction = -1;
					}
				}
				// j fell below zero, so every branch has been tried; a grid is returned only if
				// exactly one full solution was found.
				if (j < 0) {
					if (solutionCount == 1) {
						return sol;
					} else {
						return null;
					}
				}
				// Reached when all 81 - knownCount cells are chosen: the grid is rebuilt from the
				// clues plus each chosen candidate, whose cell is choice / 9 and whose digit is
				// choice % 9.
				for (int i = 0; i < 81; i++)
					sol[i] = known[i];
				for (int c = 0; c < j; c++) {
					int choice = constraintRows[choiceConstraints[c]][choiceIndices[c]];
					sol[choice / 9] = choice % 9;
				}
				// keep searching to detect a second solution
				j--;
				direction = -1;
				solutionCount++;
			}
		}
	}

}
