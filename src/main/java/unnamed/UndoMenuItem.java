package unnamed;

import javax.microedition.lcdui.Canvas;

import telderia.sudoku.SudokuGame;

/**
 * Offered by Help while wrong entries are on the board: 1 takes moves back until none is wrong.
 */
public final class UndoMenuItem extends MessageBox {

    public SudokuGame game;

    public UndoMenuItem(SudokuGame game, BoardCanvas canvas) {
        super(SudokuGame.getText("msgWrongEntries"), canvas, 70);
        this.game = game;
    }

    public final void dismiss(int key) {
        canvas.setOverlay(null);
        if (key == Canvas.KEY_NUM1) {
            new CountdownTask(game);
        }
    }
}
