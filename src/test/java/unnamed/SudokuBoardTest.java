/*
 * Tests a sudoku board on built-in puzzles. One test checks that a thorough solve returns 1 with a
 * rating between 100 and 999, then throws OptionsScreen once difficulty is lowered to LEVEL_ONE.
 * The other plays two moves, one right and one wrong, round-trips the board through saveState and
 * loadState, and then undoes the moves.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import telderia.sudoku.SudokuGame;

public class SudokuBoardTest {

    /**
     * Reads the named static field of SudokuGame by reflection, since setAccessible allows private
     * fields, and loads its byte array as the board state.
     */
    static SudokuBoard builtIn(String name) throws Exception {
        Field f = SudokuGame.class.getDeclaredField(name);
        f.setAccessible(true);
        SudokuBoard board = new SudokuBoard();
        board.loadState((byte[]) f.get(null));
        return board;
    }

    @Test
    public void aThoroughSolveRefusesAPuzzleAboveItsLevel() throws Exception {
        SudokuBoard board = builtIn("levelThreePuzzle");
        assertEquals(1, board.solve(0, true));
        assertTrue(board.rating >= 100 && board.rating <= 999);
        board.difficulty = SudokuBoard.LEVEL_ONE;
        try {
            board.solve(0, true);
            fail("a level-3 puzzle passed as level 1");
        } catch (OptionsScreen expected) {
        }
    }

    @Test
    public void savedStateKeepsEntriesHistoryWrongCountAndHints() throws Exception {
        SudokuBoard board = builtIn("levelTwoPuzzle");
        SudokuBoard solved = builtIn("levelTwoPuzzle");
        solved.solve(5, false);
        // a and b become the first two empty cells in row-major order, with index i mapped to
        // column i % 9 and row i / 9.
        int a = -1, b = -1;
        for (int i = 0; i < 81 && b < 0; i++)
            if (board.getState(i % 9, i / 9) == SudokuBoard.STATE_EMPTY) {
                if (a < 0)
                    a = i;
                else
                    b = i;
            }
        board.replaceValue(solved.getValue(a % 9, a / 9), a % 9, a / 9);
        // Gives a digit that differs from the solution: '9' becomes '1', and any other digit
        // becomes the next one, so '4' becomes '5'.
        char wrong = solved.getValue(b % 9, b / 9) == '9' ? '1' : (char) (solved.getValue(b % 9, b / 9) + 1);
        board.replaceValue(wrong, b % 9, b / 9);
        board.hintsUsed = 3;

        SudokuBoard loaded = new SudokuBoard();
        loaded.loadState(board.saveState());
        // Saving the reloaded board must yield identical bytes.
        assertTrue(Arrays.equals(board.saveState(), loaded.saveState()));
        assertEquals(1, loaded.getWrongCount());
        assertEquals(3, loaded.hintsUsed);
        assertEquals(board.emptyCells, loaded.emptyCells);
        // Undo runs newest first, so b comes back before a, and a third undo returns null.
        Cell undone = loaded.undo();
        assertEquals(b % 9, undone.col);
        assertEquals(b / 9, undone.row);
        assertEquals(0, loaded.getWrongCount());
        loaded.undo();
        assertEquals(' ', loaded.getValue(a % 9, a / 9));
        assertNull(loaded.undo());
    }
}
