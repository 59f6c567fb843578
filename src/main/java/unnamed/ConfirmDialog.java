/*
 * Message overlay that, on any key, removes itself from the canvas and then asks the game to show
 * its registration screen.
 */
package unnamed;

import telderia.sudoku.SudokuGame;

public final class ConfirmDialog extends MessageBox {

    public SudokuGame game;

    
    public ConfirmDialog(String message, SudokuGame game, BoardCanvas canvas) {
        super(message, canvas, 90);
        this.game = game;
    }

    public final void dismiss(int key) {
        canvas.setOverlay(null);
        game.showRegistration();
    }

    
}
