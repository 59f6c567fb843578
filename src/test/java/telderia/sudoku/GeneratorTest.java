/*
 * Checks that the background generator stores puzzles for levels 1 to 4 in record slots 4 to 7 of
 * the "GameData" store, each with one solution and a rating inside its level's LIMITS row. A new
 * level-1 game must then take the slot-4 puzzle. generated filters out built-in puzzles by their
 * second byte, so the test polls it until each slot is written.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.SudokuBoard;

public class GeneratorTest {

    /** The rating limits of levels 1 to 4. */
    static final int[][] LIMITS = {{1, 8}, {1, 25}, {100, 999}, {1000, 99999}};

    /** The record of a slot, or null while it holds no generated puzzle. */
    static byte[] generated(int slot) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("GameData", false);
        try {
            // A record of one byte or none counts as empty, so data[1] is only read from records
            // of at least two bytes.
            byte[] data = rs.getRecordSize(slot) > 1 ? rs.getRecord(slot) : null;
            // The built-in puzzles have 0 in their second byte, generated ones 1.
            return data != null && data[1] != 0 ? data : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void theGeneratorFillsEverySlotWithARatedPuzzleThatNewGameTakes() throws Exception {
        SudokuGame game = Phone.start();
        for (int slot = 4; slot <= 7; slot++) {
            final int s = slot;
            // The lambda needs the final copy s of the loop variable; each slot gets up to five
            // minutes.
            assertTrue("slot " + slot, Phone.waitFor(300000, () -> generated(s) != null));
            SudokuBoard board = new SudokuBoard();
            board.loadState(generated(slot));
            assertEquals(slot - 3, board.difficulty);
            assertEquals(1, board.solve(5, false));
            // Slot 4 holds level 1, so its rating must lie in LIMITS[0], 1 to 8; slot 7 holds
            // level 4 and needs 1000 to 99999.
            assertTrue("rating " + board.rating, board.rating >= LIMITS[slot - 4][0] && board.rating <= LIMITS[slot - 4][1]);
        }
        byte[] slot4 = generated(4);
        // StartTest shows the new-game menu open at start, so key 1 starts level 1 there.
        Phone.key(game.canvas, '1');
        byte[] taken = game.puzzle.saveState();
        // Bytes 0 and 1 are skipped, and i - 2 numbers the compared bytes as cells 0 to 80.
        for (int i = 2; i < 83; i++)
            assertEquals("cell " + (i - 2), slot4[i], taken[i]);
    }
}
