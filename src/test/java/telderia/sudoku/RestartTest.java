package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BoardCanvas;
import unnamed.RestartDialog;

public class RestartTest {

    @Test
    public void restartClearsTheEntriesOnlyWithKeyOne() throws Exception {
        SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        int empty = game.puzzle.emptyCells;
        int cell = Phone.emptyCell(game.puzzle, 0);
        Phone.type(canvas, cell % 9, cell / 9, Phone.solution(game.puzzle)[cell]);

        Phone.pick(game, "restartCommand");
        assertTrue(canvas.overlay instanceof RestartDialog);
        Phone.key(canvas, '2');
        assertNull(canvas.overlay);
        assertEquals(empty - 1, game.puzzle.emptyCells);

        Phone.pick(game, "restartCommand");
        Phone.key(canvas, '1');
        assertEquals(empty, game.puzzle.emptyCells);
        assertEquals(' ', game.puzzle.getValue(cell % 9, cell / 9));
    }
}
