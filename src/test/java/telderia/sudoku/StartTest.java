/*
 * Checks that start puts the board on screen with the new-game menu open and the game
 * unregistered. After the phone shows its own screen and pauses and resumes the MIDlet, the board
 * is back. The game must also start when no microedition.platform property is set.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

import unnamed.NewGameMenuItem;

public class StartTest {

    @Test
    public void startShowsTheBoardWithTheNewGameMenuAndAResumeShowsItAgain() throws Exception {
        final SudokuGame game = Phone.start();
        assertSame(game.canvas, game.display.getCurrent());
        assertTrue(game.canvas.overlay instanceof NewGameMenuItem);
        assertEquals("Undo", Phone.command(game, "undoCommand").getLabel());
        assertTrue(game.unregistered);

        // The phone pauses the game, shows a screen of its own and resumes it.
        game.display.setCurrent(new Form("Call"));
        // The pause and resume happen while a foreign Form is current, so startApp itself must
        // bring the canvas back.
        game.pauseApp();
        game.startApp();
        assertTrue(Phone.waitFor(5000, () -> game.display.getCurrent() == game.canvas));
    }

    @Test
    public void theGameStartsOnAPhoneThatNamesNoPlatform() throws Exception {
        // Stops the emulator from copying MIDlet properties into System properties, so
        // microedition.platform stays unset.
        MIDletSystemProperties.applyToJavaSystemProperties = false;
        System.clearProperty("microedition.platform");
        SudokuGame game = Phone.start();
        assertSame(game.canvas, game.display.getCurrent());
        assertNull(System.getProperty("microedition.platform"));
    }
}
