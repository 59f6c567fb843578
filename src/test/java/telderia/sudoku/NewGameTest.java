package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ConfirmDialog;
import unnamed.SudokuBoard;

public class NewGameTest {

    @Test
    public void newGameStartsLevelOneAnEmptyBoardOrAsksForRegistration() throws Exception {
        SudokuGame game = Phone.start();
        Phone.key(game.canvas, '1');
        assertNull(game.canvas.overlay);
        assertEquals(1, game.puzzle.difficulty);
        assertTrue(game.puzzle.emptyCells > 0 && game.puzzle.emptyCells < 81);

        Phone.pick(game, "newCommand");
        Phone.key(game.canvas, '5');
        assertEquals(81, game.puzzle.emptyCells);

        Phone.pick(game, "newCommand");
        Phone.key(game.canvas, '2');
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
            assertEquals(names[level - 1], 168, data.length);
            SudokuBoard board = new SudokuBoard();
            board.loadState(data);
            assertEquals(level, board.difficulty);
            for (int i = 0; i < 81; i++)
                if (board.isFixed(i % 9, i / 9))
                    assertEquals(names[level - 1] + " cell " + i, (char) data[83 + i], board.getValue(i % 9, i / 9));
            assertEquals(1, board.solve(5, false));
            for (int i = 0; i < 81; i++)
                assertEquals(names[level - 1] + " cell " + i, (char) data[83 + i], board.getValue(i % 9, i / 9));
        }
    }
}
