/*
 * Checks the RestartDialog. A key other than 1 closes it and keeps the entries, while key 1 clears
 * every entry, wrong ones included. Help afterwards therefore offers a hint instead of the undo
 * menu.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BoardCanvas;
import unnamed.HintMenuItem;
import unnamed.RestartDialog;

public class RestartTest {

    @Test
    public void restartClearsTheEntriesOnlyWithKeyOne() throws Exception {
        SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        int empty = game.puzzle.emptyCells;
        char[] solution = Phone.solution(game.puzzle);
        int cell = Phone.emptyCell(game.puzzle, 0);
        Phone.type(canvas, cell % 9, cell / 9, solution[cell]);

        Phone.pick(game, "restartCommand");
        assertTrue(canvas.overlay instanceof RestartDialog);
        Phone.key(canvas, '2');
        assertNull(canvas.overlay);
        // Key 2 kept the typed entry, so one cell fewer is empty.
        assertEquals(empty - 1, game.puzzle.emptyCells);

        // A wrong entry cleared by the restart leaves nothing for Help to take back.
        int[] wrong = Phone.wrongEntry(game.puzzle, solution);
        Phone.type(canvas, wrong[0] % 9, wrong[0] / 9, (char) wrong[1]);
        Phone.pick(game, "restartCommand");
        Phone.key(canvas, '1');
        // Key 1 clears both entries, returning emptyCells to its value at load.
        assertEquals(empty, game.puzzle.emptyCells);
        assertEquals(' ', game.puzzle.getValue(cell % 9, cell / 9));
        Phone.pick(game, "helpCommand");
        // With no wrong entry left, Help shows a HintMenuItem rather than an UndoMenuItem.
        assertTrue(canvas.overlay instanceof HintMenuItem);
    }
}
