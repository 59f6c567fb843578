/*
 * Checks that the close command saves the game to a file record store. A second MIDlet start in
 * the same user.home must restore the board, level, variant, touch layout, elapsed time, serial
 * and move history. The old MIDlet is passed to Phone.start, so it waits for a new instance.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import unnamed.BoardCanvas;

public class ResumeTest {

    @Test
    public void closeSavesTheGameAndTheNextStartBringsItBack() throws Exception {
        // The file record store lives under user.home, so both starts share a fresh one.
        File home = Files.createTempDirectory("sudoku-home").toFile();
        System.setProperty("user.home", home.getPath());
        SudokuGame game = Phone.start("file", null);
        BoardCanvas canvas = game.canvas;
        Phone.key(canvas, '1');
        char[] solution = Phone.solution(game.puzzle);
        int first = Phone.emptyCell(game.puzzle, 0);
        int second = Phone.emptyCell(game.puzzle, first + 1);
        Phone.type(canvas, first % 9, first / 9, solution[first]);
        Phone.type(canvas, second % 9, second / 9, solution[second]);
        Phone.key(canvas, '#');
        // Two # presses set the variant to 2, which the restarted canvas must keep.
        Phone.key(canvas, '#');
        // The pointer press creates the touch layout that hasLayout checks after the restart.
        canvas.pointerPressed(1, 1);
        // The sleep of 1.1 seconds gives the elapsed time at least 1000 ms to carry over.
        Thread.sleep(1100);
        byte[] board = game.puzzle.saveState();
        Phone.pick(game, "closeCommand");
        long elapsed = canvas.getElapsedMillis();
        assertTrue(elapsed >= 1000);

        SudokuGame again = Phone.start("file", game);
        assertNotSame(game.puzzle, again.puzzle);
        assertTrue(Arrays.equals(board, again.puzzle.saveState()));
        assertEquals(1, ((Byte) Phone.field(again, "difficulty")).intValue());
        assertEquals(2, again.canvas.variant);
        assertTrue(again.canvas.hasLayout());
        // The timer resumes from the saved time rather than starting again at zero.
        assertTrue(again.canvas.getElapsedMillis() >= elapsed);
        assertTrue(Arrays.equals(game.serialCode, again.serialCode));
        assertNull(again.canvas.overlay);

        // The move history is restored too, so undo removes the second entry and keeps the first.
        Phone.pick(again, "undoCommand");
        assertEquals(' ', again.puzzle.getValue(second % 9, second / 9));
        assertEquals(solution[first], again.puzzle.getValue(first % 9, first / 9));
    }
}
