/*
 * Checks the Solve command's three outcomes. A level-1 puzzle is filled with its solution and no
 * message, an empty board reports msgMoreSol, and a board with no solution reports msgNoSol.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BoardCanvas;

public class SolveTest {

    @Test
    public void solveShowsTheSolutionOrSaysThereIsNoneOrMoreThanOne() throws Exception {
        SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        char[] solution = Phone.solution(game.puzzle);
        Phone.pick(game, "solveCommand");
        assertNull(canvas.overlay);
        for (int i = 0; i < 81; i++)
            assertEquals(solution[i], game.puzzle.getValue(i % 9, i / 9));

        Phone.pick(game, "newCommand");
        Phone.key(canvas, '5');
        Phone.pick(game, "solveCommand");
        assertEquals(SudokuGame.getText("msgMoreSol"), Phone.overlayText(canvas));

        Phone.key(canvas, '0');
        // Row 0 gets 1 to 8 and cell (8, 1) gets 9, so cell (8, 0) sees every digit in its row and
        // box and nothing fits there.
        for (int x = 0; x < 8; x++)
            Phone.type(canvas, x, 0, (char) ('1' + x));
        Phone.type(canvas, 8, 1, '9');
        Phone.pick(game, "solveCommand");
        assertEquals(SudokuGame.getText("msgNoSol"), Phone.overlayText(canvas));
    }
}
