package unnamed;

import javax.microedition.lcdui.Canvas;

import telderia.sudoku.SudokuGame;

/**
 * The new-game menu: keys 1 to 4 start those levels, 5 gives an empty board, any other key only
 * closes it.
 */
public final class NewGameMenuItem extends MessageBox {

    public SudokuGame game;

    public NewGameMenuItem(SudokuGame game, BoardCanvas canvas) {
        super(SudokuGame.getText("msgNewGame"), canvas, 70);
        this.game = game;
    }

    public final void dismiss(int key) {
        canvas.setOverlay(null);
        if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM4) {
            game.startLevel(key - Canvas.KEY_NUM0);
        } else if (key == Canvas.KEY_NUM5) {
            game.clearBoard();
        }
    }
}
