package com.telvitec.rube.dialog;

import com.telvitec.rube.R;
import com.telvitec.rube.puzzle.LoopPuzzleSource;
import com.telvitec.rube.puzzle.PuzzleSource;
import com.telvitec.rube.puzzle.SudokuPuzzleSource;
import com.telvitec.rube.puzzle.WordSearchGenerator;

/**
 * Maps a game type, identified by its drawable resource id, to its generator and option layout.
 * The three switches and getGameTypes must list the same types.
 */
public class GameFactory {
    // Returns a PuzzleSource from gameType and array of option values
    public static PuzzleSource create(int gameType, int[] values) {
        // Values come from the option views in getGameOptions order. Seekbar values are progress,
        // which is an offset from the option minimum, so the minimum is added back here. An
        // unknown gameType returns null.
        PuzzleSource source = null;
        switch (gameType) {
            case R.drawable.ic_game_sudoku:
                source = new SudokuPuzzleSource(values[0]);
                break;
            case R.drawable.ic_game_loop:
                // The 4 must equal the loop minimum grid size in getGameOptions. For example,
                // progress 3 gives a 7 x 7 grid.
                source = new LoopPuzzleSource(values[0] + 4, values[1]);
                break;
            case R.drawable.ic_game_word_search:
                // The 6s match the word search minimum grid size and minimum word count. values[2]
                // is the word list spinner position and needs no offset.
                source = new WordSearchGenerator(values[0] + 6, values[1] + 6, values[2]);
                break;
        }
        return source;
    }

    // Return resource ids of available game types,
    // index of value arrays must match this
    public static int[] getGameTypes() {
        // This order is the game index stored in preferences and used by getGameIndex,
        // showLastPage and PagePreview. Reordering would change what saved indexes point to.
        return new int[] {
                R.drawable.ic_game_sudoku,
                R.drawable.ic_game_loop,
                R.drawable.ic_game_word_search
        };
    }

    // Constructs array of options required to create a PuzzleSource of chosen gameType,
    // used by NewPageDialog to build the options page.
    // Index 0 is the title, followed by groups of four values:
    // label, option type, and two values depending on the type
    public static int[] getGameOptions(int gameType) {
        // Array length is 1 + 4 * optionCount, so length / 4 gives the count. For example, 13 / 4
        // = 3 for word search. Type 0 or 1 is a seekbar with min and max, and type 2 is a spinner
        // with an array resource and a default position.
        int[] options = null;
        switch (gameType) {
            case R.drawable.ic_game_sudoku:
                options = new int[] {
                        R.string.lbl_game_sudoku, // popup window title
                        R.string.lbl_difficulty,
                        0, // option type: 0 = seekBar
                        0, // min value, added to the progress in the label
                        10, // max value, seekbar max = maxValue - minValue
                };
                break;
            case R.drawable.ic_game_loop:
                options = new int[] {
                        R.string.lbl_game_loop, // popup window title
                        R.string.lbl_grid_size,
                        1, // option type: 1 = info/seekBar
                        4, // min grid size
                        7, // max grid size
                        R.string.lbl_difficulty,
                        2, // spinner
                        R.array.difficulty_loop, // spinner array resource id
                        0, // default spinner selection
                };
                break;
            case R.drawable.ic_game_word_search:
                options = new int[] {
                        R.string.lbl_game_word_search, // popup window title
                        R.string.lbl_grid_size,
                        1, // option type: 1 = seekbar/info
                        6, // min width and height
                        20, // max width and height
                        R.string.lbl_word_count,
                        0, // seekbar
                        6, // min words
                        25, // max words
                        R.string.lbl_word_list,
                        2, // spinner
                        R.array.word_lists, // spinner text resource id
                        0, // default spinner selection
                };
                break;
        }
        return options;
    }

    // returns index of gameType for use in shared preferences
    public static int getGameIndex(int gameType) {
        // Must equal the position in getGameTypes. -1 for unknown types.
        int index = -1;
        switch (gameType) {
            case R.drawable.ic_game_sudoku:
                index = 0;
                break;
            case R.drawable.ic_game_loop:
                index = 1;
                break;
            case R.drawable.ic_game_word_search:
                index = 2;
                break;
        }
        return index;
    }
}
