package unnamed;

/**
 * A cell of the board. row is the horizontal index and col the vertical one; value is a digit
 * char.
 */
public final class Cell {

    public int row;

    public int col;

    public char value;

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Cell(int row, int col, char value) {
        this(row, col);
        this.value = value;
    }
}
