package unnamed;

/**
 * A cell of the board. col is the horizontal index and row the vertical one; value is a digit
 * char.
 */
public final class Cell {

    public int col;

    public int row;

    public char value;

    public Cell() {
    }

    public Cell(int col, int row) {
        this.col = col;
        this.row = row;
    }

    public Cell(int col, int row, char value) {
        this(col, row);
        this.value = value;
    }
}
