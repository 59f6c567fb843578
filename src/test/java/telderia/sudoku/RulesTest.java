/*
 * Checks that the rules command opens a box showing msgRules, which begins "Fill every empty
 * cell".
 */
package telderia.sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

    @Test
    public void rulesOpenTheRulesBox() throws Exception {
        SudokuGame game = Phone.start();
        Phone.pick(game, "rulesCommand");
        assertEquals(SudokuGame.getText("msgRules"), Phone.overlayText(game.canvas));
        assertTrue(Phone.overlayText(game.canvas).startsWith("Fill every empty cell"));
    }
}
