/*
 * Checks that a wrong or empty registration code shows msgRegFail, leaves the game unregistered
 * and keeps level 2 behind the ConfirmDialog. Each round opens the register dialog, which shows
 * the serial. Key 7 then leads to the CodeDialog, where the test types the code and fires its OK
 * command directly.
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.CodeDialog;
import unnamed.ConfirmDialog;

public class RegisterTest {

    @Test
    public void wrongOrEmptyCodesShowTheFailureAndUnlockNothing() throws Exception {
        final SudokuGame game = Phone.start();
        String serial = new String(game.serialCode);
        assertTrue(serial, serial.matches("A[1-9A-HJ-NP-Z]{5}"));
        // Codes are at most six digits, so an eight-digit one is wrong for every serial code.
        String[] wrongCodes = {"12345678", ""};
        // The empty code fails parseInt in commandAction, so it arrives as 0, which verifyCode
        // refuses.
        for (int i = 0; i < wrongCodes.length; i++) {
            Phone.pick(game, "registerCommand");
            assertTrue(game.canvas.overlay instanceof ConfirmDialog);
            assertTrue(Phone.overlayText(game.canvas).contains(serial));
            Phone.key(game.canvas, '7');
            assertTrue(Phone.waitFor(5000, () -> game.display.getCurrent() instanceof CodeDialog));
            CodeDialog dialog = (CodeDialog) game.display.getCurrent();
            ((TextField) dialog.get(1)).setString(wrongCodes[i]);
            dialog.commandAction((Command) Phone.field(dialog, "okCommand"), dialog);
            assertTrue(Phone.waitFor(5000, () -> game.display.getCurrent() == game.canvas));
            assertEquals(SudokuGame.getText("msgRegFail"), Phone.overlayText(game.canvas));
            assertTrue(game.unregistered);
        }
        assertFalse(CodeDialog.verifyCode(game.serialCode, 0));
        // registeredCode stays 0 after both failures.
        assertEquals(0, game.registeredCode);

        Phone.pick(game, "newCommand");
        Phone.key(game.canvas, '2');
        // Level 2 still asks for registration.
        assertTrue(game.canvas.overlay instanceof ConfirmDialog);
    }
}
