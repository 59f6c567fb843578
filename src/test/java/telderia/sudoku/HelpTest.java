/*
 * Drives the Help command through both of its menus in a level-1 game. With no wrong entries, it
 * opens a HintMenuItem whose digit matches the solved board, and the win message reports that
 * hint. With a wrong entry present, it opens an UndoMenuItem, and key 1 takes moves back.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BoardCanvas;
import unnamed.Cell;
import unnamed.HintMenuItem;
import unnamed.SudokuBoard;
import unnamed.UndoMenuItem;

public class HelpTest {

    @Test
    public void helpShowsAHintThatTheWinMessageCounts() throws Exception {
        SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        char[] solution = Phone.solution(game.puzzle);

        Phone.pick(game, "helpCommand");
        assertTrue(canvas.overlay instanceof HintMenuItem);
        // The hint marks its cell through setHighlight, read back by reflection; solution is
        // indexed col + 9 * row.
        Cell marked = (Cell) Phone.field(canvas, "highlightCell");
        char digit = solution[marked.col + 9 * marked.row];
        // HintMenuItem.hintText builds this text by putting the digit in place of $x$ in msgHint.
        assertEquals("Hint: the marked cell takes " + digit + ".", Phone.overlayText(canvas));
        assertEquals(1, game.puzzle.hintsUsed);

        Phone.key(canvas, '0');
        Phone.fill(canvas, game.puzzle);
        // Filling the board shows the win message, which ends with the hint count; hintsUsed was
        // raised once above.
        assertTrue(Phone.overlayText(canvas), Phone.overlayText(canvas).endsWith(" Hints used: 1."));
    }

    @Test
    public void helpWithWrongEntriesTakesMovesBackUntilNoneIsWrong() throws Exception {
        final SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        SudokuBoard board = game.puzzle;
        char[] solution = Phone.solution(board);
        int kept = Phone.emptyCell(board, 0);
        // The correct entry made first must survive the undo, because it comes before the wrong
        // one.
        Phone.type(canvas, kept % 9, kept / 9, solution[kept]);
        // A wrong digit that clashes with nothing, then a right one after it.
        int[] entry = Phone.wrongEntry(board, solution);
        int wrong = entry[0];
        Phone.type(canvas, wrong % 9, wrong / 9, (char) entry[1]);
        int right = Phone.emptyCell(board, 0);
        // Cells are skipped while the solution digit clashes with the board, so that typing it is
        // not refused and a later move exists to undo.
        while (!board.isValidDigit(solution[right], right % 9, right / 9, false))
            right = Phone.emptyCell(board, right + 1);
        Phone.type(canvas, right % 9, right / 9, solution[right]);
        // Only the clashless wrong digit counts, not the correct entries around it.
        assertEquals(1, board.getWrongCount());

        Phone.pick(game, "helpCommand");
        assertTrue(canvas.overlay instanceof UndoMenuItem);
        Phone.key(canvas, '1');
        // The undo runs through a CountdownTask, so the test polls for up to five seconds and then
        // waits one more second before reading cells.
        assertTrue(Phone.waitFor(5000, () -> game.puzzle.getWrongCount() == 0));
        Thread.sleep(1000);
        // The undo stops once nothing is wrong, so both later moves are gone and only the first
        // entry stays.
        assertEquals(' ', board.getValue(wrong % 9, wrong / 9));
        assertEquals(' ', board.getValue(right % 9, right / 9));
        assertEquals(solution[kept], board.getValue(kept % 9, kept / 9));
    }
}
