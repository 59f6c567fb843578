/*
 * Covers the new-game menu and the puzzles it loads. Keys 1 and 5 start level 1 and an empty
 * board, while key 2 on an unregistered game opens a ConfirmDialog. The four built-in puzzle
 * arrays, read by reflection, must load with clues that agree with their stored solutions. A
 * level-1 game taken while the generator still works on slot 4 must keep no entered digits until
 * generation ends; the test holds the generator thread's monitor to catch that moment.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.ConfirmDialog;
import unnamed.SudokuBoard;

public class NewGameTest {

    @Test
    public void newGameStartsLevelOneAnEmptyBoardOrAsksForRegistration() throws Exception {
        SudokuGame game = Phone.start();
        Phone.key(game.canvas, '1');
        // Key 1 dismisses the start menu and loads level 1, so no overlay stays open.
        assertNull(game.canvas.overlay);
        assertEquals(1, game.puzzle.difficulty);
        assertTrue(game.puzzle.emptyCells > 0 && game.puzzle.emptyCells < 81);

        Phone.pick(game, "newCommand");
        Phone.key(game.canvas, '5');
        // Key 5 calls clearBoard, leaving all 81 cells empty.
        assertEquals(81, game.puzzle.emptyCells);

        Phone.pick(game, "newCommand");
        Phone.key(game.canvas, '2');
        // Key 2 only opens the dialog; the empty board from key 5 stays loaded.
        assertTrue(game.canvas.overlay instanceof ConfirmDialog);
        assertEquals(81, game.puzzle.emptyCells);
    }

    @Test
    public void everyBuiltInPuzzleLoadsWithCluesThatAgreeWithItsSolution() throws Exception {
        String[] names = {"levelOnePuzzle", "levelTwoPuzzle", "levelThreePuzzle", "levelFourPuzzle"};
        for (int level = 1; level <= 4; level++) {
            java.lang.reflect.Field f = SudokuGame.class.getDeclaredField(names[level - 1]);
            f.setAccessible(true);
            byte[] data = (byte[]) f.get(null);
            // Each array has 168 bytes, and the checks below read the solution char of cell i from
            // byte 83 + i, which covers bytes 83 to 163.
            assertEquals(names[level - 1], 168, data.length);
            SudokuBoard board = new SudokuBoard();
            board.loadState(data);
            assertEquals(level, board.difficulty);
            // Before solving, only the clues are checked against the stored solution.
            for (int i = 0; i < 81; i++)
                if (board.isFixed(i % 9, i / 9))
                    assertEquals(names[level - 1] + " cell " + i, (char) data[83 + i], board.getValue(i % 9, i / 9));
            // After a single-solution solve, every cell must match the stored solution, not only
            // the clues.
            assertEquals(1, board.solve(5, false));
            for (int i = 0; i < 81; i++)
                assertEquals(names[level - 1] + " cell " + i, (char) data[83 + i], board.getValue(i % 9, i / 9));
        }
    }

    @Test
    public void aPuzzleTakenFromTheGeneratorTakesNoInputUntilItIsGenerated() throws Exception {
        // A new record store: the generator's first pass renews every slot, so it runs on after
        // slot 4 is used up below.
        System.setProperty("user.home", Files.createTempDirectory("sudoku-home").toString());
        final SudokuGame game = Phone.start("file", null);
        Phone.key(game.canvas, '1');
        // The next level-1 game takes the board that the generator is working on for slot 4. A
        // generator that has finished is started again by a game that uses slot 4 up. Holding the
        // generator's lock keeps it from storing the board meanwhile.
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            assertTrue(System.currentTimeMillis() < end);
            Thread generator = (Thread) Phone.field(game, "generator");
            // The generator's fields are read while holding its monitor, which the game comment
            // says keeps it from storing the board in the meantime.
            synchronized (generator) {
                // working means the generator is on level 1, has not saved, its board is still
                // generating, and slot 4 holds at most one byte.
                boolean working = Phone.field(generator, "level").equals(1) && Phone.field(generator, "saved").equals(false)
                        && ((SudokuBoard) Phone.field(generator, "data")).generating && slotSize(4) <= 1;
                // A dead generator is restarted by a level-1 game that uses slot 4 up; when it is
                // working, the game taken is the one under test.
                if (working || !generator.isAlive()) {
                    Phone.pick(game, "newCommand");
                    Phone.key(game.canvas, '1');
                }
                if (working)
                    break;
                // wait(1) gives up the monitor for up to a millisecond so the generator can run,
                // then the state is checked again.
                generator.wait(1);
            }
        }
        final SudokuBoard board = game.puzzle;
        // Up to 5000 rounds move right, type a digit and alternate Solve and Help, stopping once
        // the canvas progress field reads -1.
        for (int i = 0; !Phone.field(game.canvas, "progress").equals(-1) && i < 5000; i++) {
            game.canvas.keyPressed(game.canvas.getKeyCode(Canvas.RIGHT));
            Phone.key(game.canvas, '1' + i % 9);
            Phone.pick(game, i % 2 == 0 ? "solveCommand" : "helpCommand");
        }
        // After generation, none of that input may be left: no wrong digits and no cell in
        // STATE_ENTERED.
        assertTrue(Phone.waitFor(5000, () -> !board.generating && Phone.field(game.canvas, "progress").equals(-1)));
        assertEquals(0, board.getWrongCount());
        for (int i = 0; i < 81; i++)
            assertNotEquals(SudokuBoard.STATE_ENTERED, board.getState(i % 9, i / 9));
        SudokuBoard copy = new SudokuBoard();
        // The board is saved and reloaded into a copy, so solving it leaves the game's own board
        // untouched.
        copy.loadState(board.saveState());
        assertEquals(1, copy.solve(5, false));
    }

    /**
     * Reads a slot's record size; the working check treats 1 or less as not yet stored.
     */
    static int slotSize(int slot) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("GameData", false);
        try {
            return rs.getRecordSize(slot);
        } finally {
            rs.closeRecordStore();
        }
    }
}
