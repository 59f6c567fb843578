/*
 * Checks that the Undo command and the * key each take back the latest move of a level-1 game.
 * Undo also moves the cursor to the cell it cleared.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BoardCanvas;
import unnamed.SudokuBoard;

public class UndoTest {

    @Test
    public void undoAndStarTakeBackTheLastMoves() throws Exception {
        SudokuGame game = Phone.start();
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        SudokuBoard board = game.puzzle;
        char[] solution = Phone.solution(board);
        int first = Phone.emptyCell(board, 0);
        int second = Phone.emptyCell(board, first + 1);
        Phone.type(canvas, first % 9, first / 9, solution[first]);
        Phone.type(canvas, second % 9, second / 9, solution[second]);
        // Moving the cursor to 0, 0 first shows that undo itself puts the cursor back on the
        // cleared cell.
        Phone.moveTo(canvas, 0, 0);

        Phone.pick(game, "undoCommand");
        assertEquals(' ', board.getValue(second % 9, second / 9));
        assertEquals(solution[first], board.getValue(first % 9, first / 9));
        assertEquals(second % 9, ((Integer) Phone.field(canvas, "cursorCol")).intValue());
        assertEquals(second / 9, ((Integer) Phone.field(canvas, "cursorRow")).intValue());

        // After the command undid the second move, * takes back the first.
        Phone.key(canvas, '*');
        assertEquals(' ', board.getValue(first % 9, first / 9));
    }
}
