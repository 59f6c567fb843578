package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.NewGameMenuItem;

public class StartTest {

    @Test
    public void startShowsTheBoardWithTheNewGameMenu() throws Exception {
        SudokuGame game = Phone.start();
        assertSame(game.canvas, game.display.getCurrent());
        assertTrue(game.canvas.overlay instanceof NewGameMenuItem);
        assertEquals("Undo", Phone.command(game, "undoCommand").getLabel());
        assertTrue(game.unregistered);
    }
}
