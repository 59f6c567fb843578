/*
 * Overlay asking whether to restart, using the msgRestartGame text. Any key closes it; only the 1
 * key also has the game refresh its board, while other keys and negative codes just close it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import telderia.sudoku.SudokuGame;

public final class RestartDialog extends MessageBox {

    public SudokuGame game;

    
    public RestartDialog(SudokuGame game, BoardCanvas canvas) {
        super(SudokuGame.getText("msgRestartGame"), canvas, 70);
        this.game = game;
    }

    public final void dismiss(int key) {
        canvas.setOverlay(null);
        if (key > 0) {
            switch (key) {
                case Canvas.KEY_NUM1:
                    game.refreshBoard();
                    break;
            }
        }
    }
}
