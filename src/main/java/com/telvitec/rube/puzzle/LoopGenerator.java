/*
 * Builds a loop puzzle on a (2*radius+1)-square int grid. Cells with both coordinates odd hold
 * clue counts, cells with both even are loop vertices, and mixed-parity cells are edges: 1 in the
 * loop, 0 excluded, -1 unknown. generate grows a random closed loop by stamping PATTERNS, then
 * writes each clue as its count of loop edges. It then drops clues while the caller's rules,
 * deducing from clues alone, still force exactly one closed loop. Randomness comes from one shared
 * static Random, and the retry and search loops poll shouldContinue.
 */
package com.telvitec.rube.puzzle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class LoopGenerator {

    /**
     * The eight symmetries of the square, four rotations then four reflections, each a 2x2 matrix
     * applied to a rule's (row, col) offsets.
     */
    private static final Transform[] ROTATIONS = new Transform[]{
            new Transform(1, 0, 0, 1),
            new Transform(0, -1, 1, 0),
            new Transform(-1, 0, 0, -1),
            new Transform(0, 1, -1, 0),

            new Transform(-1, 0, 0, 1),
            new Transform(0, 1, 1, 0),
            new Transform(1, 0, 0, -1),
            new Transform(0, -1, -1, 0)
    };
    /**
     * Unit steps; from a clue cell or a vertex, one step reaches an edge and two reach the next
     * cell of the same kind.
     */
    private static final int[][] DIRS = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
    /**
     * Growth patterns for tryPattern, in Rule.parse's match|write format; generateBoard's levels
     * choose index 0, 1 or 2.
     */
    private static Rule[] PATTERNS = {
            Rule.parse("1,0,1,0,1,1,-1,0,0,0,-1,0,-2,-1,0,-1,-2,0|1,0,0,0,1,0,-1,0,1,0,-1,1"),
            Rule.parse("-1,0,1,1,0,0,0,-1,0,0,1,0,1,-2,0,1,2,0,2,-1,0,2,1,0|-1,0,0,1,0,1,0,-1,1,0,1,1"),
            Rule.parse("0,1,1,1,0,1,0,-1,1,-1,0,0|-1,0,1,1,0,0,0,-1,0,0,1,0")
    };
    final int side;
    final int[][] grid;
    private final int radius;
    private final static Random RANDOM = new Random();

    public LoopGenerator(int radius) {
        this.radius = radius;
        this.side = radius * 2 + 1;
        this.grid = new int[side][];
        for (int i = 0; i < side; i++) {
            this.grid[i] = new int[side];
            Arrays.fill(this.grid[i], -1);
        }
    }

    /**
     * [0] gets the loop edges around a clue cell, and [1] gets 4 minus the excluded edges, which
     * is the most it could still have. No bounds check is needed, because odd coordinates run from
     * 1 to side-2, so all neighbours stay on the grid.
     */
    private void countNeighbors(int x, int y, int[] edgeCounts) {
        edgeCounts[0] = 0;
        edgeCounts[1] = 4;
        for (int l = 0; l < 4; l++) {
            int value = grid[x + DIRS[l][0]][y + DIRS[l][1]];
            if (value == 1) {
                edgeCounts[0]++;
            }
            if (value == 0) {
                edgeCounts[1]--;
            }
        }
    }

    /**
     * Stamps one pattern onto the loop. It makes up to 1000 tries, each with a random clue-cell
     * centre, orientation and kind, and returns true on the first placement that fits. It returns
     * false if all tries fail or shouldContinue turns false.
     */
    private boolean tryPattern(Rule[] patterns, int[] levels) {
        int count = 1000;
        while (count-- > 0 && shouldContinue()) {
            int x = RANDOM.nextInt(radius) * 2 + 1;
            int y = RANDOM.nextInt(radius) * 2 + 1;
            int orientation = RANDOM.nextInt(8);
            byte patternKind;
            int rank = RANDOM.nextInt(100);
            // With levels {50, 80}, ranks 0-49 pick kind 0, 50-79 pick kind 1 and 80-99 pick kind
            // 2, a 50/30/20 percent split.
            if (rank < levels[0]) {
                patternKind = 0;
            } else if (rank < levels[1]) {
                patternKind = 1;
            } else {
                patternKind = 2;
            }
            {
                boolean skip = false;
                for (Cell loopCell : patterns[patternKind].matchCells) {
                    int cx = x + ROTATIONS[orientation].transformX(loopCell.row, loopCell.col);
                    int cy = y + ROTATIONS[orientation].transformY(loopCell.row, loopCell.col);
                    // A match cell expecting 0 also accepts an off-grid or unknown position; any
                    // other value must be on the grid and equal. Bounds are tested first, so the
                    // grid is never indexed off its edge.
                    if (loopCell.value == 0 && !inBounds(cx, cy)) {
                        continue;
                    }
                    if (!inBounds(cx, cy) || grid[cx][cy] != loopCell.value) {
                        if (loopCell.value != 0 || (grid[cx][cy] != -1)) {
                            skip = true;
                            break;
                        }
                    }
                }
                if (skip)
                    continue;
            }
            {
                boolean skip = false;
                // All write cells must be on the grid before any is written, so a pattern applies
                // whole or not at all.
                for (Cell writeCell : patterns[patternKind].writeCells) {
                    int cx = x + ROTATIONS[orientation].transformX(writeCell.row, writeCell.col);
                    int cy = y + ROTATIONS[orientation].transformY(writeCell.row, writeCell.col);
                    if (!inBounds(cx, cy)) {
                        skip = true;
                        break;
                    }
                }
                if (skip)
                    continue;
            }
            for (Cell writeCell : patterns[patternKind].writeCells) {
                int cx = x + ROTATIONS[orientation].transformX(writeCell.row, writeCell.col);
                int cy = y + ROTATIONS[orientation].transformY(writeCell.row, writeCell.col);
                if (inBounds(cx, cy) && grid[cx][cy] != writeCell.value) {
                    // Only 1 is written as 1; any other write value, including 0, resets the cell
                    // to unknown -1.
                    grid[cx][cy] = writeCell.value == 1 ? 1 : -1;
                }
            }
            return true;
        }
        return false;
    }

    private boolean inBounds(int x, int y) {
        return x >= 0 & x < side & y >= 0 & y < side;
    }

    private void clearGrid() {
        for (int[] row : grid)
            Arrays.fill(row, -1);
    }

    /**
     * Like countNeighbors, but for vertices, which may sit on the border: an off-grid side counts
     * as an excluded edge and lowers [1]. Corner (0, 0) therefore starts with [1] at most 2.
     */
    private void countNeighborsChecked(int x, int y, int[] edgeCounts) {
        edgeCounts[0] = 0;
        edgeCounts[1] = 4;
        for (int l = 0; l < 4; l++) {
            int cx = x + DIRS[l][0];
            int cy = y + DIRS[l][1];
            if (!inBounds(cx, cy)) {
                edgeCounts[1]--;
                continue;
            }
            if (grid[cx][cy] == 1) {
                edgeCounts[0]++;
            } else if (grid[cx][cy] == 0) {
                edgeCounts[1]--;
            }
        }
    }

    private void applyCells(List<Cell> cells) {
        clearGrid();
        for (Cell cell : cells) {
            grid[cell.row][cell.col] = cell.value;
        }
    }

    private boolean isMixedParity(int x, int y) {
        return (((x & 1) ^ (y & 1)) == 1);
    }

    /**
     * Checks a fully filled grid in three passes. Each known clue must lie between its set and its
     * possible edges. Each vertex must have at most two set edges and no dead end. A walk from an
     * endpoint of the first set edge must cover every set edge, so two separate four-edge squares
     * give cnt 8 but a walk of 4 and fail.
     */
    private boolean isSingleLoop() {
        int[] edgeCounts = new int[2];
        // check degree
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                if (!isOddCell(x, y)) {
                    continue;
                }
                int deg = grid[x][y];
                if (deg == -1) {
                    continue;
                }
                countNeighbors(x, y, edgeCounts);
                if (deg < edgeCounts[0] || deg > edgeCounts[1]) {
                    return false;
                }
            }
        }
        // check degree 2+ vertices
        for (int c = 0; c < side; c += 2) {
            for (int f = 0; f < side; f += 2) {
                countNeighborsChecked(c, f, edgeCounts);
                // Because validate runs allFilled first, possible equals set here, so this rejects
                // degree 1 or above 2 and leaves only 0 or 2.
                if (edgeCounts[0] > 2 || edgeCounts[0] > 0 && edgeCounts[1] < 2)
                    return false;
            }
        }
        // count edges & detect single cycle
        int cnt = 0;
        int ex0 = -1;
        int ey0 = -1;
        for (int c = 0; c < side; c++) {
            for (int f = 0; f < side; f++) {
                if (!isMixedParity(c, f))
                    continue;
                if (grid[c][f] == 1) {
                    cnt++;
                    if (ex0 == -1) {
                        // The walk must start on a vertex: for odd x and even y it is one row up
                        // at (c-1, f), otherwise one column left at (c, f-1).
                        if (isVerticalEdge(c, f)) {
                            ex0 = c - 1;
                            ey0 = f;
                        } else {
                            ey0 = f - 1;
                            ex0 = c;
                        }
                    }
                }
            }
        }
        if (cnt == 0 || measureLoop(ex0, ey0) != cnt)
            return false;
        return true;
    }

    private boolean isOddCell(int x, int y) {
        return (((x & 1) & (y & 1)) == 1);
    }

    /**
     * The short-circuit order matters: deduction must end without contradiction and every edge
     * must be known before isSingleLoop can assume no unknowns.
     */
    private boolean validate(List<Rule> rules) {
        return applyPatterns(rules) && allFilled() && isSingleLoop();
    }

    private boolean allFilled() {
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                if (!isMixedParity(x, y))
                    continue;
                if (grid[x][y] == -1)
                    return false;
            }
        }
        return true;
    }

    private boolean isVerticalEdge(int x, int y) {
        return (x & 1) == 1 && (y & 1) == 0;
    }

    /**
     * Applies every rule at every clue-cell centre under all eight orientations, and repeats full
     * passes until one changes nothing. It returns false on a contradiction. Centres run from -1
     * to side because -1 & 1 is 1 in two's complement, so the ring just outside the grid is tried
     * too, which lets rules test the border.
     */
    private boolean applyPatterns(List<Rule> rules) {
        boolean changed;
        do {
            changed = false;
            for (Rule rule : rules) {
                for (int x = -1; x <= side; x++) {
                    for (int y = -1; y <= side; y++) {
                        if (!isOddCell(x, y))
                            continue;
                        loop:
                        for (Transform rotation : ROTATIONS) {
                            for (Cell loopCell : rule.matchCells) { // match loop cells
                                int cx = x + rotation.transformX(loopCell.row, loopCell.col);
                                int cy = y + rotation.transformY(loopCell.row, loopCell.col);
                                // A match holds when the cell is on the grid with exactly the
                                // expected value, or when it expects 0 at an off-grid edge
                                // position, where no loop edge can exist.
                                if (loopCell.value == 0 && isMixedParity(cx, cy) && !inBounds(cx, cy) || inBounds(cx, cy) && grid[cx][cy] == loopCell.value)
                                    continue;
                                continue loop;
                            }
                            for (Cell writeCell : rule.writeCells) { // fill implied cells
                                int cx = x + rotation.transformX(writeCell.row, writeCell.col);
                                int cy = y + rotation.transformY(writeCell.row, writeCell.col);
                                if (!inBounds(cx, cy))
                                    continue;
                                int cell = grid[cx][cy];
                                if (cell != writeCell.value) {
                                    // A known cell with a different value means these clues lead
                                    // to a contradiction, so validation fails.
                                    if (cell != -1)
                                        return false;
                                    grid[cx][cy] = writeCell.value;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        } while (changed && shouldContinue());
        return true;
    }

    // walks the loop from the given vertex and returns the number of steps until it is back
    private int measureLoop(int ax, int ay) {
        // (bx, by) is the previous vertex, so the walk never steps straight back; it starts at -1,
        // so any direction is allowed first.
        int bx = -1, by = -1, cx = ax, cy = ay;
        int dist = 0;
        while (shouldContinue()) {
            dist++;
            search:
            for (int l = 0; l < 4; l++) {
                int x = cx + 2 * DIRS[l][0];
                int y = cy + 2 * DIRS[l][1];
                if (x == bx && y == by || !inBounds(x, y) || grid[cx + DIRS[l][0]][cy + DIRS[l][1]] != 1)
                    continue search;
                bx = cx;
                by = cy;
                cx = x;
                cy = y;
                break;
            }
            if (cx == ax && cy == ay) {
                break;
            }
        }
        // For a four-edge square around one cell, the walk returns to the start after 4 steps,
        // giving 4.
        return dist;
    }

    /**
     * Seeds a square loop, applies growth patterns, then writes each clue cell as its loop-edge
     * count. With radius 5, count starts at 500 and the pre-decrement runs tryPattern 499 times.
     */
    private void generateBoard() {
        placeStartCell();

        int[] LEVELS = new int[]{50, 80};
        int count = radius * radius * 20;
        while (--count > 0) {
            tryPattern(PATTERNS, LEVELS);
        }

        // render solution
        int[] edgeCounts = new int[2];
        for (int k = 0, c = 1; k < radius; k++, c += 2) {
            for (int i = 0, f = 1; i < radius; i++, f += 2) {
                countNeighbors(c, f, edgeCounts);
                grid[c][f] = edgeCounts[0];
            }
        }
    }

    // starts with the four edges around a random cell as the initial loop
    private void placeStartCell() {
        clearGrid();
        int x = RANDOM.nextInt(radius) * 2 + 1;
        int y = RANDOM.nextInt(radius) * 2 + 1;
        int[] above = grid[x - 1];
        int[] below = grid[x + 1];
        int[] row = grid[x];
        row[y + 1] = 1;
        row[y - 1] = 1;
        below[y] = 1;
        above[y] = 1;
    }

    /**
     * Loops until a board loses at least one clue. It builds a full board, then repeatedly
     * shuffles the clue list and drops the first clue whose removal still validates, reshuffling
     * after each success. The pass ends when no single clue can go.
     */
    public void generate(List<Rule> rules) {
        while (true) {
            generateBoard();
            List<Cell> cells = new ArrayList<>();
            List<Cell> nextCells = new ArrayList<>();

            // prepare
            for (int k = 0, c = 1; k < radius; k++, c += 2) {
                for (int i = 0, f = 1; i < radius; i++, f += 2) {
                    if (grid[c][f] != -1)
                        cells.add(new Cell(c, f, grid[c][f]));
                }
            }

            // perform erasures
            int initialCount = cells.size();
            boolean success = true;
            while (success && shouldContinue()) {
                Collections.shuffle(cells, RANDOM);
                success = false;
                for (int removedIndex = 0; removedIndex < cells.size(); removedIndex++) {
                    if (success) {
                        break;
                    }
                    nextCells.clear();
                    for (int j = 0; j < cells.size(); j++) {
                        if (j == removedIndex)
                            continue;
                        nextCells.add(cells.get(j));
                    }
                    applyCells(nextCells);
                    if (!validate(rules))
                        continue;
                    success = true;
                    List<Cell> tmp = cells;
                    cells = nextCells;
                    nextCells = tmp;
                }
            }
            if (cells.size() != initialCount) {
                // The last trial left deduced edges in the grid, so this resets it to just the
                // kept clues with every edge unknown.
                applyCells(cells);
            }
            // No clue could be dropped, so the board is discarded and a new one is generated,
            // unless the work is stopped.
            if (cells.size() == initialCount && shouldContinue()) {
                continue;
            }
            return;
        }
    }

    /**
     * Stop hook for the long-running loops; the base always continues, so without an override
     * generate runs until it finds a board.
     */
    boolean shouldContinue() {
        return true;
    }

    private static class Cell {
        public int row, col;
        public int value;

        public Cell(int row, int col, int value) {
            this.row = row;
            this.col = col;
            this.value = value;
        }
    }

    public static class Rule {
        final List<Cell> matchCells;
        final List<Cell> writeCells;

        {
            matchCells = new ArrayList<>();
            writeCells = new ArrayList<>();
        }

        /**
         * Parses "match|write", each side a comma list read in triples of row, col and value. Text
         * without '|' or with a count not divisible by three throws an index exception, and a
         * non-integer throws NumberFormatException.
         */
        public static Rule parse(String line) {
            String[] sides = line.split("\\|");
            Rule rule = new Rule();
            {
                String[] matchValues = sides[0].split(",");
                for (int i = 0; i < matchValues.length; i += 3) {
                    rule.matchCells.add(new Cell(Integer.parseInt(matchValues[i]), Integer.parseInt(matchValues[i + 1]), Integer.parseInt(matchValues[i + 2])));
                }
            }
            {
                String[] writeValues = sides[1].split(",");
                for (int i = 0; i < writeValues.length; i += 3) {
                    rule.writeCells.add(new Cell(Integer.parseInt(writeValues[i]), Integer.parseInt(writeValues[i + 1]), Integer.parseInt(writeValues[i + 2])));
                }
            }
            return rule;
        }
    }

    private static class Transform {
        public final int m00, m01, m10, m11;

        public Transform(int m00, int m01, int m10, int m11) {
            this.m00 = m00;
            this.m01 = m01;
            this.m10 = m10;
            this.m11 = m11;
        }

        /**
         * Maps an offset (x, y) to (m00*x + m01*y, m10*x + m11*y); the 90-degree entry (0, -1, 1,
         * 0) turns (1, 0) into (0, 1).
         */
        public int transformX(int x, int y) {
            return m00 * x + m01 * y;
        }

        public int transformY(int x, int y) {
            return m10 * x + m11 * y;
        }
    }
}
