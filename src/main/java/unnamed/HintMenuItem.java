package unnamed;

import telderia.sudoku.SudokuGame;

/**
 * Tells the digit of the next hint, marks its cell and counts it.
 */
public final class HintMenuItem extends MessageBox {

    public HintMenuItem(Cell target, BoardCanvas canvas, SudokuBoard puzzle) {
        super(hintText(target), canvas, 70);
        canvas.setHighlight(target);
        puzzle.hintsUsed++;
    }

    private static String hintText(Cell target) {
        StringBuffer sb = new StringBuffer(SudokuGame.getText("msgHint"));
        int x = sb.toString().indexOf("$x$");
        sb.delete(x, x + 3);
        sb.insert(x, target.value);
        return sb.toString();
    }
}
