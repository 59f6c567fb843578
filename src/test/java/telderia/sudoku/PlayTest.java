/*
 * Exercises digit entry on the board canvas of a level-1 game. A digit already held by a clue in
 * the same row is refused, a digit enters on key release, and 0 erases it. # switches the variant,
 * and filling every empty cell shows the solved time. Holding a digit key sets the digit highlight
 * instead of entering the digit. The first pointer press lays out touch controls, whose number bar
 * enters a digit by a tap.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BoardCanvas;
import unnamed.SudokuBoard;

public class PlayTest {

    @Test
    public void digitsAreEnteredCheckedErasedAndTheLastOneWins() throws Exception {
        SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        SudokuBoard board = game.puzzle;
        char[] solution = Phone.solution(board);
        int cell = Phone.emptyCell(board, 0);
        int x = cell % 9, y = cell / 9;
        Phone.moveTo(canvas, x, y);

        // A digit that a clue of the same row already holds is refused.
        char clash = 0;
        // The last clue found in row y wins; the test relies on the row having at least one clue,
        // or clash stays 0.
        for (int i = 0; i < 9; i++)
            if (board.isFixed(i, y))
                clash = board.getValue(i, y);
        Phone.key(canvas, clash);
        assertEquals(' ', board.getValue(x, y));

        // Entered on release, not on press.
        canvas.keyPressed(solution[cell]);
        assertEquals(' ', board.getValue(x, y));
        canvas.keyReleased(solution[cell]);
        assertEquals(solution[cell], board.getValue(x, y));
        Phone.key(canvas, '0');
        assertEquals(' ', board.getValue(x, y));

        // One # press takes variant to 1; ResumeTest shows a second press gives 2.
        Phone.key(canvas, '#');
        assertEquals(1, canvas.variant);

        Phone.fill(canvas, board);
        assertEquals(0, board.emptyCells);
        // The time is minutes, a colon and two digits of seconds, for example "Solved in 3:07!".
        assertTrue(Phone.overlayText(canvas), Phone.overlayText(canvas).matches("Solved in \\d+:\\d\\d!"));
    }

    @Test
    public void holdingADigitMarksWhereItFitsAndTheFirstTapSwitchesToTouch() throws Exception {
        SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        int cell = Phone.emptyCell(game.puzzle, 0);
        Phone.moveTo(canvas, cell % 9, cell / 9);
        canvas.keyPressed('5');
        // Holding for 1.8 seconds makes the release mark where 5 fits rather than enter it, so the
        // cell stays empty.
        Thread.sleep(1800);
        canvas.keyReleased('5');
        assertEquals('5', ((Character) Phone.field(canvas, "highlightDigit")).charValue());
        assertEquals(' ', game.puzzle.getValue(cell % 9, cell / 9));

        // No touch layout exists until the first pointer press, which creates it.
        assertFalse(canvas.hasLayout());
        canvas.pointerPressed(1, 1);
        assertTrue(canvas.hasLayout());
        // A tap on the number bar enters its digit in the cursor cell.
        char digit = Phone.solution(game.puzzle)[cell];
        int originX = ((Integer) Phone.field(canvas, "originX")).intValue();
        int cellSize = ((Integer) Phone.field(canvas, "cellSize")).intValue();
        int barY = ((Integer) Phone.field(canvas, "numberBarY")).intValue();
        // The x of digit d is originX + 1 + (d - 1) * cellSize + cellSize / 2; with originX 0,
        // cellSize 20 and digit 3 that is 1 + 40 + 10 = 51.
        canvas.pointerPressed(originX + 1 + (digit - '1') * cellSize + cellSize / 2, barY + cellSize / 2);
        assertEquals(digit, game.puzzle.getValue(cell % 9, cell / 9));
    }
}
