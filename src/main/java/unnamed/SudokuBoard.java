package unnamed;

import java.util.Random;

/**
 * Sudoku game board. Key methods are "solve" for solving a grid and "generate"
 * for generating a new puzzle of a given difficulty level.
 */
public final class SudokuBoard {
    /**
     * This constant value means an empty cell.
     */
    public static byte STATE_EMPTY = 0;

    /**
     * Cell value is fixed and may not be changed.
     */
    public static byte STATE_FIXED = 1;

    /**
     * Cell value is an experimental value being tried out, and may be removed.
     */
    public static byte STATE_TRIAL = 2;

    /**
     * Cell has a value entered by the user, and is not fixed.
     */
    public static byte STATE_ENTERED = 3;

    /**
     * Constant to specify the easiest skill level.
     */
    public static int LEVEL_ONE = 1;

    /**
     * Constant to specify the next skill level.
     */
    public static int LEVEL_TWO = 2;

    /**
     * Constant to specify the next skill level.
     */
    public static int LEVEL_THREE = 3;

    /**
     * Constant to specify the hardest skill level.
     */
    public static int LEVEL_FOUR = 4;
    /**
     * Keeps track of how many hints have been taken.
     */
    public int hintsUsed = 0;
    /**
     * The rating determined by generate() or solve(). Zero for unsolvable puzzle.
     */
    public int rating = 0;
    /**
     * Set to true when the board has a solution.
     */
    public boolean solved = false;
    /**
     * True if a puzzle is currently being generated.
     */
    public boolean generating = false;
    /**
     * Receives progress updates while a new puzzle is generated.
     */
    public BoardCanvas listener;
    /**
     * Difficulty level of the puzzle.
     */
    public int difficulty = 0;
    /**
     * Number of empty cells.
     */
    public int emptyCells;
    /**
     * Known solution for this grid. <br>
     * It is only non-null if the puzzle came with a solution grid.
     */
    private char[] solution;
    /**
     * Array of board states for all possible cells.
     */
    private byte[] cellStates;
    /**
     * Array of char values for all cells.
     */
    private char[] cellValues;
    /**
     * Cell candidates map. Boolean array of all possible values for each cell,
     * indexed by column, row and digit.
     */
    private boolean[][][] candidates;
    /**
     * Number of remaining candidate cells for each digit over the whole grid.
     */
    private int[] digitRemaining;
    /**
     * Array containing the number of candidates for each cell. It allows rapid
     * testing for cells with only 1 (required to be implied by elimination of all
     * other values for a square). If the number is 0, we have a cell that cannot
     * be any value, and the puzzle is impossible.
     */
    private int[] cellCandidateCounts;
    /**
     * Local array copy used during elimination of cells with only 1 candidate.
     */
    private int[] cellCandidateCopy;
    /**
     * Field to keep track of how many times each digit can occur in each row. As
     * soon as we have only one possible square in a row for a digit, we can place
     * it immediately. If there are none remaining for some digit, for a particular
     * row, we have a logical inconsistency.
     */
    private int[][] rowDigitCounts;
    /**
     * Similiar to "rowDigitCounts" (see above) but used for keeping track of each
     * digit in each column.
     */
    private int[][] columnDigitCounts;
    /**
     * Similiar to "rowDigitCounts" (see above) but used for keeping track of each
     * digit in each box.
     */
    private int[][] boxDigitCounts;
    /** Number of solve attempts made while trimming clues. */
    private int attemptCount;
    /** Solve attempts that trimming may make for one puzzle. */
    private static final int MAX_ATTEMPTS = 200000;
    /** Number of fixed clues currently placed. */
    private int placedCount;
    /** Best rating found while trimming the clues of a generated puzzle. */
    private int bestRating = 0;
    /** Number of clues of the "best rating" puzzle. */
    private int bestClueCount;
    /** Copy of cell states for "best" rating puzzle when generating. */
    private byte[] bestStates;
    /** Number of fixed clues for each digit. */
    private int[] digitPlacedCounts;
    /** Number of digits that have no fixed clue left. */
    private int unusedDigits;
    /** Number of entered cells that differ from the known solution. */
    private int wrongCount;
    /** Number of values in the "history" array. */
    private int historySize = 0;
    /**
     * Array containing a history of previous cell values and their coordinates.
     * The array size is fixed at 81.<br>
     * Each int contains x in bits 16-23, y in bits 8-15, and the value in bits 0
     * through 7.
     */
    private int[] history;
    /**
     * Array of currently known hint cells, each holding the digit that can be
     * placed there. <br>
     * There is no static size for this array, since it varies depending on the
     * grid.
     */
    private Cell[] hints;
    /**
     * Marks the next hint to be returned via the "nextHint" method. Wraps to 0
     * after the last hint.
     */
    private int hintIndex = 0;

    /**
     * Reset to default values
     */
    private void reset() {
        // The candidates are indexed [col][row][digit]. Each digit starts with 81 places and 9 per
        // line and box.
        hintsUsed = 0;
        cellValues = new char[81];
        cellStates = new byte[81];
        candidates = new boolean[9][9][9];
        digitRemaining = new int[9];
        cellCandidateCounts = new int[81];
        cellCandidateCopy = new int[81];
        rowDigitCounts = new int[9][9];
        columnDigitCounts = new int[9][9];
        boxDigitCounts = new int[9][9];
        emptyCells = 81;
        for (int i = 0; i < 9; i++) {
            digitRemaining[i] = 81;
            for (int j = 0; j < 9; j++) {
                rowDigitCounts[i][j] = 9;
                columnDigitCounts[i][j] = 9;
                boxDigitCounts[i][j] = 9;
                for (int k = 0; k < 9; k++)
                    candidates[i][j][k] = true;
            }
        }
        for (int i = 0; i < 81; i++) {
            cellCandidateCounts[i] = 9;
            cellStates[i] = STATE_EMPTY;
            cellValues[i] = ' ';
        }
        digitPlacedCounts = new int[9];
        placedCount = 0;
        solution = null;
        wrongCount = 0;
        history = new int[81];
        historySize = 0;
        hints = null;
    }

    /** Copy the candidate bookkeeping of another board into this one. */
    private void restoreState(boolean[][][] theirCandidates, int[] theirDigitRemaining, int[] theirCellCandidateCounts,
                              int[][] theirRowDigitCounts, int[][] theirColumnDigitCounts, int[][] theirBoxDigitCounts) {
        for (int i = 0; i < 9; i++) {
            digitRemaining[i] = theirDigitRemaining[i];
            for (int j = 0; j < 9; j++) {
                rowDigitCounts[i][j] = theirRowDigitCounts[i][j];
                columnDigitCounts[i][j] = theirColumnDigitCounts[i][j];
                boxDigitCounts[i][j] = theirBoxDigitCounts[i][j];
                for (int k = 0; k < 9; k++) {
                    candidates[i][j][k] = theirCandidates[i][j][k];
                }
            }
        }
        System.arraycopy(theirCellCandidateCounts, 0, cellCandidateCounts, 0, cellCandidateCounts.length);
    }

    /** For cloning an existing board. */
    private SudokuBoard(char[] sudokuGrid) {
        // Every filled cell becomes STATE_ENTERED in the copy.
        reset();
        for (int i = 0; i < 81; i++) {
            cellValues[i] = sudokuGrid[i];
            if (cellValues[i] != ' ') {
                cellStates[i] = STATE_ENTERED;
                emptyCells--;
            }
        }
    }

    /**
     * Constructor. Initializes count arrays to default values, and nulls cell
     * arrays,
     */
    public SudokuBoard() {
        reset();
    }

    /**
     * Load previously saved board state. The byte array holds a version byte, a
     * reserved byte, 1 byte for each of the 81 cells, another 81 for the solution
     * if this is a puzzle with a known solution, 1 byte for the difficulty level,
     * the undo history, the wrong count and the number of hints used.
     */
    public final void loadState(byte[] b) {
        reset();
        int index = 0;
        // Any other version leaves the board as reset by the line above, that is, empty.
        if (b[index++] != 9) // version check
            return; // can't handle prior version
        index++; // skip reserved byte
        for (int i = 0; i < 81; i++) {
            byte b1;
            if ((b1 = b[index++]) != 0) {
                // The low nibble holds the digit and the high nibble the state. For example, 0x15
                // is digit '5' in STATE_FIXED.
                cellValues[i] = (char) ('0' + (b1 & 0x0f));
                cellStates[i] = (byte) ((b1 >> 4) & 0x0f);
                emptyCells--;
            }
        }
        // A first solution byte of 0 marks a puzzle without a known solution. The 81 bytes are
        // skipped either way.
        if (b[index] == 0) // type = no solution grid provided
            index += 81;
        else {
            solution = new char[81];
            for (int i = 0; i < 81; i++) {
                solution[i] = (char)b[index++];
            }
        }
        difficulty = b[index++];
        historySize = b[index++];
        if (historySize > 0) {
            // Each history entry is rebuilt from three bytes, most significant first, as saveState
            // writes them.
            for (int j = 0; j < historySize; j++) {
                history[j] = b[index++];
                history[j] <<= 8;
                history[j] += b[index++];
                history[j] <<= 8;
                history[j] += b[index++];
            }
        }
        wrongCount = b[index++];
        hintsUsed = b[index];
    }

    /**
     * Saves board state as an array of bytes, in the format read by loadState.
     * Returns null while a puzzle is being generated.
     */
    public final byte[] saveState() {
        if (generating)
            return null;
        // The fixed part is 2 header bytes, 81 cell bytes, 81 solution bytes, and the difficulty
        // and history-size bytes, which makes 166. Each history entry adds 3 bytes, and wrongCount
        // and hintsUsed add 2. For example, 4 history entries give 180 bytes.
        byte[] b = new byte[166 + historySize * 3 + 2];
        int i = 0;
        b[i++] = 9;
        // The reserved byte is skipped by loadState.
        b[i++] = 1;
        for (int ii = 0; ii < 81; ii++) {
            if (cellStates[ii] == STATE_EMPTY)
                b[i++] = 0;
            else
                b[i++] = (byte) ((cellValues[ii] - '0') + (cellStates[ii] << 4));
        }
        for (int ii = 0; ii < 81; ii++) {
            if (solution == null)
                b[i++] = 0;
            else
                b[i++] = (byte) solution[ii];
        }
        b[i++] = (byte) difficulty;
        b[i++] = (byte) historySize;
        if (historySize > 0)
            for (int j = 0; j < historySize; j++) {
                b[i++] = (byte) (history[j] >> 16);
                b[i++] = (byte) (history[j] >> 8);
                b[i++] = (byte) history[j];
            }
        b[i++] = (byte) wrongCount;
        // This caps the value at 255 so it fits the single byte.
        b[i] = (byte) (hintsUsed <= 255 ? hintsUsed : 255);
        return b;
    }

    /**
     * Remove digit z as a candidate of the cell at col,row and update all
     * counts.
     *
     * Return false if the removal has left a row, column or box without any
     * place for the digit.
     */
    private boolean eliminateCandidate(int col, int row, int z) {
        // A candidate that is already removed is skipped without touching any count. This keeps
        // the counts equal to the number of true entries even when a cell is eliminated twice.
        if (candidates[col][row][z]) {
            boolean ok = true;
            candidates[col][row][z] = false;
            digitRemaining[z]--;
            cellCandidateCounts[col + row * 9]--;
            --rowDigitCounts[row][z];
            if (rowDigitCounts[row][z] < 1)
                ok = false;
            if (--columnDigitCounts[col][z] < 1)
                ok = false;
            // Boxes are numbered across then down: col 4, row 7 gives 1 + 2 * 3 = 7.
            if (--boxDigitCounts[(col / 3) + (row / 3) * 3][z] < 1)
                ok = false;
            return ok;
        }
        return true;
    }

    /**
     * Remove all candidates of a filled cell, and remove its value as a candidate
     * from the other cells of its row, column and box.
     *
     * @exception GameException This is thrown if the removal leaves some digit
     *                without a place. This happens if we have inserted some
     *                obviously invalid value in the grid.
     */
    private void propagateValue(int col, int row) throws GameException {
        char oldc = cellValues[col + row * 9];
        for (int z = 0; z < 9; z++) {
            if (!eliminateCandidate(col, row, z)) {
                // Removing the cell's own digit may leave its row, column or box with no open
                // place, since the cell now holds it. Only another digit losing its last place is
                // a contradiction. Digits are chars '1'..'9', so subtracting 49 gives 0..8.
                if (z != oldc - 49)
                    throw new GameException();
            }
        }
        int z = oldc - 49;
        // The return value is ignored because the row, column and box counts of the placed digit
        // are expected to reach zero.
        for (int ii = 0; ii < 9; ii++) {
            if (ii != col)
                if (candidates[ii][row][z])
                    eliminateCandidate(ii, row, z);
            if (ii != row)
                if (candidates[col][ii][z])
                    eliminateCandidate(col, ii, z);
        }
        int ii = (col / 3) * 3;
        int j = (row / 3) * 3;
        for (int k = 0; k < 3; k++)
            for (int kk = 0; kk < 3; kk++) {
                // Cells in the same column or row were already handled by the line loop above.
                if (ii + k == col)
                    continue;
                if (j + kk != row)
                    if (candidates[ii + k][j + kk][z])
                        eliminateCandidate(ii + k, j + kk, z);
            }
    }

    /**
     * Reset all candidate lists and counts for the whole grid.
     */
    private void resetCandidates() {
        // Cell values and states are kept. Only the candidate data is reset.
        for (int i = 0; i < 9; i++) {
            digitRemaining[i] = 81;
            for (int j = 0; j < 9; j++) {
                cellCandidateCounts[j + i * 9] = 9;
                rowDigitCounts[i][j] = 9;
                columnDigitCounts[i][j] = 9;
                boxDigitCounts[i][j] = 9;
                for (int k = 0; k < 9; k++)
                    candidates[j][i][k] = true;
            }
        }
        solved = false;
    }

    /**
     * Fill in the arrays with currently known data. Update the candidates and
     * counts to reflect all filled cells, and recount the empty cells.
     *
     * @exception GameException thrown if the parsing found an invalid solution
     */
    private void propagateGivens() throws GameException {
        // Entered and trial cells are propagated as well as fixed ones.
        emptyCells = 81;
        for (int i = 0; i < 81; i++) {
            if (cellStates[i] != STATE_EMPTY) {
                emptyCells--;
                propagateValue(i % 9, i / 9);
            }
        }
    }

    /**
     * Locked candidates. When all candidates of a digit in a row or column lie in
     * one box, the digit is removed from the rest of that box. When all
     * candidates of a digit in a box lie in one row or column, the digit is
     * removed from the rest of that line. Returns the number of candidates
     * removed.
     */
    private int applyLockedCandidates() {
        // The passes repeat until one removes nothing, since each removal can confine another
        // digit. The total removed is returned.
        int removed = 0, totalRemoved = 0;
        do {
            removed = 0;
            for (int z = 0; z < 9; z++) {
                if (digitRemaining[z] > 0) {
                    // Only lines with 1 to 3 open places are checked, because 4 or more cannot lie
                    // in one box's three cells.
                    for (int i = 0; i < 9; i++) {
                        /** Row confined to one box. */
                        if (rowDigitCounts[i][z] < 4 && rowDigitCounts[i][z] > 0) {
                            // ii ends as the box column (0..2) holding every candidate of the
                            // digit in row i, or -1 if the candidates span two boxes.
                            int ii = -1;
                            for (int j = 0; j < 9; j++) {
                                if (candidates[j][i][z])
                                    if (ii == -1)
                                        ii = j / 3;
                                    else if (ii != j / 3) {
                                        ii = -1;
                                        break;
                                    }
                            }
                            if (ii != -1) {
                                // The digit is removed from the other two rows of that box.
                                ii *= 3;
                                int j = (i / 3) * 3;
                                for (int k = 0; k < 3; k++) {
                                    if (j + k == i)
                                        continue;
                                    for (int kk = 0; kk < 3; kk++)
                                        if (candidates[ii + kk][j + k][z]) {
                                            eliminateCandidate(ii + kk, j + k, z);
                                            removed++;
                                        }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < 9; i++) {
                        /** Column confined to one box. */
                        if (columnDigitCounts[i][z] < 4 && columnDigitCounts[i][z] > 0) {
                            int ii = -1;
                            for (int j = 0; j < 9; j++) {
                                if (candidates[i][j][z])
                                    if (ii == -1)
                                        ii = j / 3;
                                    else if (ii != j / 3) {
                                        ii = -1;
                                        break;
                                    }
                            }
                            if (ii != -1) {
                                // Here ii is the box row, and the digit is removed from the other
                                // two columns of that box.
                                int j = ii * 3;
                                ii = (i / 3) * 3;
                                for (int k = 0; k < 3; k++) {
                                    if (ii + k == i)
                                        continue;
                                    for (int kk = 0; kk < 3; kk++)
                                        if (candidates[ii + k][j + kk][z]) {
                                            eliminateCandidate(ii + k, j + kk, z);
                                            removed++;
                                        }
                                }
                            }
                        }
                    }
                    /** Box confined to one line. */
                    for (int ii = 0; ii < 9; ii += 3) {
                        // ii is the first column and j the first row of a box, so (ii / 3) + j is
                        // its box number.
                        for (int j = 0; j < 9; j += 3) {
                            /** vertical items */
                            if (boxDigitCounts[(ii / 3) + j][z] < 4 && boxDigitCounts[(ii / 3) + j][z] > 0) {
                                // k ends as the single row holding every candidate of the digit in
                                // this box, or -1.
                                int k = -1;
                                jjOut: for (int kk = ii; kk < ii + 3; kk++)
                                    for (int l = j; l < j + 3; l++)
                                        if (candidates[kk][l][z])
                                            if (k == -1)
                                                k = l;
                                            else if (k != l) {
                                                k = -1;
                                                break jjOut;
                                            }
                                if (k != -1) {
                                    for (int kk = 0; kk < 9; kk++) {
                                        if (kk >= ii && kk <= ii + 2)
                                            continue;
                                        if (candidates[kk][k][z]) {
                                            eliminateCandidate(kk, k, z);
                                            removed++;
                                        }
                                    }
                                }
                            }
                            /** Horizontal items. */
                            if (boxDigitCounts[(ii / 3) + j][z] < 4 && boxDigitCounts[(ii / 3) + j][z] > 0) {
                                // k ends as the single column holding every candidate of the digit
                                // in this box, or -1.
                                int k = -1;
                                iiOut: for (int kk = ii; kk < ii + 3; kk++)
                                    for (int l = j; l < j + 3; l++)
                                        if (candidates[kk][l][z])
                                            if (k == -1)
                                                k = kk;
                                            else if (k != kk) {
                                                k = -1;
                                                break iiOut;
                                            }
                                if (k != -1) {
                                    for (int kk = 0; kk < 9; kk++) {
                                        if (kk >= j && kk <= j + 2)
                                            continue;
                                        if (candidates[k][kk][z]) {
                                            eliminateCandidate(k, kk, z);
                                            removed++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            totalRemoved += removed;
        } while (removed > 0);
        return totalRemoved;
    }

    /**
     * Hidden subsets. When n digits (2 to 4) share the same n candidate cells in a
     * row, column or box, all other candidates are removed from those cells.
     * Always returns 0.
     */
    private int applySubsetRules() {
        int i, k, kk, count, l;
        int[] digits = new int[4];
        int[] setCols = new int[4];
        int[] setRows = new int[4];
        // Digit 8 is not a starting digit because no later digit can join it.
        for (int z = 0; z < 8; z++) {
            if (digitRemaining[z] > 1) {
                for (i = 0; i < 9; i++) {
                    /** pass along rows. */
                    if ((count = rowDigitCounts[i][z]) > 1 && count < 5) {
                        // Sets of 2 to 4 digits fit the 4-slot arrays.
                        digits[0] = z;
                        k = 1;
                        l = 0;
                        /** go across digits in row. */
                        for (int j = z + 1; j < 9; j++) {
                            if (rowDigitCounts[i][j] == count) {
                                /** and the digit counts match? */
                                for (kk = 0; kk < 9; kk++) {
                                    if (candidates[kk][i][z]) {
                                        if (!candidates[kk][i][j])
                                            break;
                                        else if (l < count)
                                            setCols[l++] = kk;
                                    }
                                }
                                // Every cell of digit z also holds digit j, and both have the same
                                // count, so both digits occupy the same cells.
                                if (kk == 9)
                                    /** same cells as the first digit: add it to the set. */
                                    digits[k++] = j;
                                if (k >= count) {
                                    /** if there are count matching digits, we are done. */
                                    while (--l >= 0) {
                                        // digits holds ascending values, so walking d downward
                                        // skips the set members in step while removing every other
                                        // candidate.
                                        for (int jj = count - 1, d = 8; d >= 0; d--) {
                                            if (jj >= 0 && d == digits[jj]) {
                                                jj--;
                                                continue;
                                            }
                                            if (candidates[setCols[l]][i][d])
                                                eliminateCandidate(setCols[l], i, d);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } /** End passing down a row */
                for (i = 0; i < 9; i++) {
                    /** pass down a column. */
                    if ((count = columnDigitCounts[i][z]) > 1 && count < 5) {
                        digits[0] = z;
                        k = 1;
                        l = 0;
                        /** go across digits in column. */
                        for (int j = z + 1; j < 9; j++) {
                            if (columnDigitCounts[i][j] == count)
                            /** and the digit counts match? */
                            {
                                for (kk = 0; kk < 9; kk++) {
                                    if (candidates[i][kk][z])
                                        if (!candidates[i][kk][j])
                                            break;
                                        else if (l < count)
                                            setRows[l++] = kk;
                                }
                                if (kk == 9)
                                    digits[k++] = j;
                                if (k >= count)
                                    /** if count candidates match, we are done. */
                                {
                                    while (--l >= 0) {
                                        for (int jj = count - 1, d = 8; d >= 0; d--) {
                                            if (jj >= 0 && d == digits[jj])
                                                jj--;
                                            else if (candidates[i][setRows[l]][d])
                                                eliminateCandidate(i, setRows[l], d);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } /** End pass down column */
                for (i = 0; i < 9; i++) {
                    if ((count = boxDigitCounts[i][z]) > 1 && count < 5) {
                        digits[0] = z;
                        k = 1;
                        l = 0;
                        /** go across digits in box. */
                        for (int j = z + 1; j < 9; j++) {
                            if (boxDigitCounts[i][j] == count) {
                                /** and the digit counts match? */
                                int bx = 0;
                                int by = 0;
                                outBreak: for (bx = 0; bx < 3; bx++) {
                                    for (by = 0; by < 3; by++) {
                                        if (!candidates[bx + (i % 3) * 3][by + (i / 3) * 3][z])
                                            continue;
                                        else if (!candidates[bx + (i % 3) * 3][by + (i / 3) * 3][j])
                                            break outBreak;
                                        else if (l < count) {
                                            setCols[l] = bx + (i % 3) * 3;
                                            setRows[l++] = by + (i / 3) * 3;
                                        }
                                    }
                                }
                                // Both indexes reach 3 only when the scan ran to the end without a
                                // break.
                                if (bx == 3 && by == 3)
                                    /** same cells as the first digit: add it to the set. */
                                    digits[k++] = j;
                                if (k >= count)
                                    /** if count candidates match, we are done. */
                                {
                                    while (--l >= 0) {
                                        for (kk = count - 1, j = 8; j >= 0; j--) {
                                            if (kk >= 0 && j == digits[kk]) {
                                                kk--;
                                                continue;
                                            }
                                            if (candidates[setCols[l]][setRows[l]][j])
                                                eliminateCandidate(setCols[l], setRows[l], j);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                /** End filling in a box */
            }
        }
        return 0;
    }

    /** Return digit of a cell. */
    public final char getValue(int col, int row) {
        return cellValues[col + row * 9];
    }

    /** Expose the state of a selected cell. */
    public final byte getState(int col, int row) {
        return cellStates[col + row * 9];
    }

    /** Returns true if a cell is of "fixed" type. */
    public final boolean isFixed(int col, int row) {
        if (cellStates[col + row * 9] == STATE_FIXED)
            return true;
        return false;
    }

    /** System level value insertion. Basic counters adjusted. */
    private boolean enterValue(char digit, int col, int row) {
        int ii = col + row * 9;
        if (digit >= 49 && digit <= 57) {
            // wrongCount first drops for a wrong old value, then rises for a wrong new one, so it
            // keeps counting wrong entered cells. Digits are '1'..'9' (49..57).
            if (cellStates[ii] == STATE_EMPTY)
                emptyCells--;
            else if (solution != null && cellValues[ii] != solution[ii])
                wrongCount--;
            cellValues[ii] = digit;
            cellStates[ii] = STATE_ENTERED;
            if (solution != null && cellValues[ii] != solution[ii])
                wrongCount++;
            return true;
        } else
            // Not a digit 1 through 9
            return clearCell(col, row);
    }

    /**
     * Put a trial cell entry on the gameboard and propagate it.
     *
     * Note that the value is not tested for validity, as it presumably was tested
     * during solve() as a possible value.
     *
     * @exception GameException thrown if the value makes the grid impossible.
     */
    private void placeTrial(char digit, int col, int row) throws GameException {
        int ii = col + row * 9;
        // The value is stored before propagation, so a GameException leaves it in place as a
        // trial.
        cellValues[ii] = digit;
        if (cellStates[ii] == STATE_EMPTY)
            emptyCells--;
        cellStates[ii] = STATE_TRIAL;
        propagateValue(col, row);
        if (emptyCells < 1)
            solved = true;
    }

    /** Place a fixed value in a cell. */
    private void setFixedValue(char digit, int col, int row) {
        int ii = col + row * 9;
        cellValues[ii] = digit;
        if (cellStates[ii] == STATE_EMPTY)
            emptyCells--;
        // The clue counts are raised only when the cell becomes fixed, so re-fixing a fixed cell
        // counts once.
        if (cellStates[ii] != STATE_FIXED) {
            digitPlacedCounts[digit - 49]++;
            placedCount++;
            cellStates[ii] = STATE_FIXED;
        }
        // A contradiction caused by this value is not reported here.
        try {
            propagateValue(col, row);
            if (emptyCells < 1)
                solved = true;
        } catch (GameException gex) {
        }
    }

    /** Remove results of previously tried square. */
    private void clearTrials() {
        // Only values and states are reset. Candidates stay as they were until they are rebuilt.
        for (int i = 0; i < 81; i++) {
            if (cellStates[i] == STATE_TRIAL) {
                cellStates[i] = STATE_EMPTY;
                cellValues[i] = ' ';
                emptyCells++;
            }
        }
    }

    /** Clear all cells that are not fixed, the undo history and the count of wrong entries. */
    public final void clearEntries() {
        if (generating)
            return;
        // The empty count is recomputed from scratch over the non-fixed cells.
        emptyCells = 0;
        for (int i = 0; i < 81; i++) {
            if (cellStates[i] != STATE_FIXED) {
                cellStates[i] = STATE_EMPTY;
                cellValues[i] = ' ';
                emptyCells++;
            }
        }
        historySize = 0;
        wrongCount = 0;
        hints = null;
    }

    /** Clear a cell of values entered by user. */
    private boolean clearCell(int col, int row) {
        int ii = col + row * 9;
        if (cellStates[ii] == STATE_FIXED)
            return false;
        if (cellStates[ii] != STATE_EMPTY) {
            // wrongCount is adjusted before the value is erased.
            if (solution != null && cellValues[ii] != solution[ii])
                wrongCount--;
            cellStates[ii] = STATE_EMPTY;
            emptyCells++;
        }
        cellValues[ii] = ' ';
        return true;
    }

    /** Record the previous value of a cell in the history array. */
    private void pushHistory(int col, int row, char digit) {
        // At most 80 entries are kept. When full, the oldest one is shifted out.
        if (historySize == history.length - 1) {
            System.arraycopy(history, 1, history, 0, history.length - 1);
            historySize--;
        }
        // For example, col 3, row 5 holding '7' (55) is stored as 3 * 65536 + 5 * 256 + 55 =
        // 197943.
        history[historySize] = (col << 16) + (row << 8) + (0xff & digit);
        historySize++;
        // Any change to the board makes the cached hints stale.
        hints = null;
    }

    /** User can undo up to history length tries. */
    public final Cell undo() {
        if (historySize > 0) {
            historySize--;
            int col = (history[historySize] >> 16) & 0xff;
            int row = (history[historySize] >> 8) & 0xff;
            int digit = (history[historySize] & 0xff);
            // An empty cell was stored as ' ', which is not a digit, so enterValue clears the cell
            // again.
            if (digit != 0)
                /** restore the previous value. */
                enterValue((char) digit, col, row);
            else
                /** clear the cell. */
                clearCell(col, row);
            return new Cell(col, row);
        }
        return null;
    }

    /**
     * User has changed an existing value. Pushes old value and inserts new one.
     * Returns false for a fixed cell.
     */
    public final boolean replaceValue(char digit, int col, int row) {
        int ii = col + row * 9;
        if (cellStates[ii] == STATE_FIXED)
            return false;
        pushHistory(col, row, cellValues[ii]);
        return enterValue(digit, col, row);
    }

    /** Some widget is trying to clear a specific cell's value. */
    public final boolean eraseCell(int col, int row) {
        int ii = col + row * 9;
        if (cellStates[ii] == STATE_FIXED)
            return false;
        // Erasing an empty cell records no history.
        if (cellStates[ii] == STATE_EMPTY)
            return true;
        pushHistory(col, row, cellValues[ii]);
        return clearCell(col, row);
    }

    /**
     * Clears the cell given, sets counters adjusted for whether the cell is fixed
     * and nonblank, ie, a real clue to the puzzle.
     */
    private boolean clearCellAt(int ii) {
        // Fixed clues can be removed here too, and their counts are kept in step.
        if (cellStates[ii] == STATE_FIXED) {
            digitPlacedCounts[cellValues[ii] - 49]--;
            placedCount--;
        }
        cellValues[ii] = ' ';
        if (cellStates[ii] != STATE_EMPTY) {
            cellStates[ii] = STATE_EMPTY;
            emptyCells++;
        }
        return true;
    }

    /**
     * Validates whether the cell position given can validly receive the character
     * given. Brute force method uses candidates array as a look-up set.
     */
    public final boolean isValidDigit(char digit, int col, int row, boolean brute) {
        // The brute check is only as current as the last candidate propagation. digit must be
        // '1'..'9' for the index.
        if (brute)
            return candidates[col][row][digit - 49];
        /** look for the same digit in the row, column and box. */
        for (int ii = 0; ii < 9; ii++)
            if (ii != col && cellValues[ii + row * 9] == digit)
                return false;
        for (int ii = 0; ii < 9; ii++)
            if (ii != row && cellValues[col + ii * 9] == digit)
                return false;
        // Box cells in the same row or column were already checked by the loops above.
        int ii = (col / 3) * 3;
        int j = (row / 3) * 3;
        for (int k = 0; k < 3; k++)
            for (int kk = 0; kk < 3; kk++) {
                if (ii + k == col)
                    continue;
                if (j + kk == row)
                    continue;
                if (cellValues[ii + k + (j + kk) * 9] == digit)
                    return false;
            }
        return true;
    }

    /**
     * Try to add a hint to an array. Returns false if the cell is already in the
     * array or the array is full.
     */
    private static boolean addUniqueHint(Cell c, Cell[] a) {
        // Duplicates are checked only up to the first null, which is where the filled part of the
        // array ends.
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null) {
                if (i > 0) {
                    // Insert at a random position among the hints found so far
                    Random r = new Random();
                    // This picks a slot from 0 to i and shifts the entries after it right. For
                    // example, with i = 3 and ii = 1, a[1..2] move to a[2..3] and the new hint
                    // goes to a[1]. When ii equals i, the hint is appended.
                    int ii = (r.nextInt() % (i + 1));
                    if (ii < 0)
                        ii = 0 - ii;
                    if (ii < i) {
                        System.arraycopy(a, ii, a, ii + 1, i - ii);
                    }
                    i = ii;
                }
                a[i] = c;
                return true;
            } else if (a[i].col == c.col && a[i].row == c.row)
                // Sorry, this one is already in array
                return false;
        }
        return false;
    }

    /**
     * Naked singles. A cell with only one candidate left must hold that digit.
     * Without a hint array the digits are placed as trial values, otherwise the
     * cells are collected as hints. Returns the number of cells found.
     */
    private int applyNakedSingles(Cell[] theirHints) throws GameException {
        int i;
        int progress = 0;
        // The counts are copied because placeTrial changes cellCandidateCounts during this loop. A
        // cell that drops to one candidate in this pass waits for the next pass.
        System.arraycopy(cellCandidateCounts, 0, cellCandidateCopy, 0, cellCandidateCounts.length);
        for (i = 0; i < 81; i++) {
            switch (cellCandidateCopy[i]) {
                case 0 :
                    // A filled cell normally has no candidates left. Only an empty cell with zero
                    // candidates is a contradiction.
                    if (cellStates[i] == STATE_EMPTY)
                        throw new GameException("applyNakedSingles detected unsolvable");
                    break;
                case 1 :
                    /** implied cell. */
                    int col = i % 9;
                    int row = i / 9;
                    int k = 0;
                    while (k < 9) {
                        if (candidates[col][row][k]) {
                            if (theirHints == null) {
                                placeTrial((char) (k + 49), col, row);
                                progress++;
                            } else if (addUniqueHint(new Cell(col, row, (char) (k + 49)), theirHints))
                                progress++;
                            break;
                        }
                        k++;
                    }
                    break;
                default :
                    break;
            } // End switch
        } // End for all grid
        return progress;
    }

    /**
     * Hidden singles. For a row, column or box where only one cell can receive a
     * specific digit, place it immediately. Without a hint array the digits are
     * placed as trial values, otherwise the cells are collected as hints. Returns
     * the number of cells found.
     */
    private int applyHiddenSingles(Cell[] theirHints) throws GameException {
        int progress = 0;
        for (int z = 0; z < 9; z++) {
            if (digitRemaining[z] > 0)
                for (int i = 0; i < 9; i++) {
                    // A count of 1 means only one open cell in the row is left for the digit.
                    // Filled digits have count 0 and are skipped.
                    switch (rowDigitCounts[i][z]) {
                        case 1 :
                            int k = 0;
                            while (k < 9) {
                                if (candidates[k][i][z]) {
                                    if (theirHints == null) {
                                        placeTrial((char) (z + 49), k, i);
                                        progress++;
                                    } else if (addUniqueHint(new Cell(k, i, (char) (z + 49)), theirHints))
                                        progress++;
                                    break;
                                }
                                k++;
                            }
                            break;
                        default :
                            break;
                    }
                    switch (columnDigitCounts[i][z]) {
                        case 1 :
                            int k = 0;
                            while (k < 9) {
                                if (candidates[i][k][z]) {
                                    if (theirHints == null) {
                                        placeTrial((char) (z + 49), i, k);
                                        progress++;
                                    } else if (addUniqueHint(new Cell(i, k, (char) (z + 49)), theirHints))
                                        progress++;
                                    break;
                                }
                                k++;
                            }
                            break;
                        default :
                            break;
                    }
                    switch (boxDigitCounts[i][z]) {
                        case 1 :
                            // break leaves only the inner loop. After a placement the digit is
                            // gone from the rest of the box, and in hint mode the count of 1 means
                            // no other cell matches, so the outer loop finds nothing more.
                            for (int j = 0; j < 3; j++)
                                for (int k = 0; k < 3; k++) {
                                    if (!candidates[i % 3 * 3 + j][i / 3 * 3 + k][z])
                                        continue;
                                    if (theirHints == null) {
                                        placeTrial((char) (z + 49), i % 3 * 3 + j, i / 3 * 3 + k);
                                        progress++;
                                    } else if (addUniqueHint(
                                            new Cell(i % 3 * 3 + j, i / 3 * 3 + k, (char) (z + 49)), theirHints))
                                        progress++;
                                    break;
                                }
                            break;
                        default :
                            break;
                    }
                }
        }
        return progress;
    }

    /**
     * Pick the empty cell with the fewest candidates and try each candidate on a
     * copy of the board, solving the copy recursively. If exactly one candidate
     * leads to a solution it is placed and 1 is returned. Candidates that lead to a
     * contradiction are eliminated; if that happened and more than one candidate
     * remained open, -1 is returned, otherwise 2 for more than one viable
     * candidate.
     */
    private int branchOnGuess(int deep) throws GameException, BlankScreen, OptionsScreen {
        int i, j, k, result = 0;
        boolean altCandidate = false;
        /** Find a member of the candidate list with minimal elements. */
        char guess = ' ';
        int col = 0, row = 0, n = 0, minCandidates = 10;
        // This picks the empty cell with the fewest candidates, taking the first one found on
        // ties.
        for (i = 0; i < 9; i++)
            for (j = 0; j < 9; j++)
                if (cellStates[i + j * 9] == STATE_EMPTY) {
                    n = 0;
                    for (k = 0; k < 9; k++)
                        if (candidates[i][j][k])
                            n++;
                    if (n > 0)
                        if (n < minCandidates) {
                            minCandidates = n;
                            col = i;
                            row = j;
                        }
                }
        // 10 means no empty cell with at least one candidate was found.
        if (minCandidates < 10) {
            int bestGuess = 0;
            i = col;
            j = row;
            // Try all possible candidates
            jjOut: for (k = 0; k < 9; k++) {
                if (!candidates[i][j][k])
                    continue;
                // Each candidate is tried on a fresh copy, so a failed trial leaves this board's
                // candidates untouched. restoreState copies element by element rather than sharing
                // arrays.
                SudokuBoard trialBoard = new SudokuBoard(cellValues);
                trialBoard.restoreState(candidates, digitRemaining, cellCandidateCounts, rowDigitCounts, columnDigitCounts,
                        boxDigitCounts);
                try {
                    // Try the candidate on the copy
                    trialBoard.placeTrial((char) (k + 49), i, j);
                    // Any result other than 0 or 1 means the copy has more than one way forward,
                    // so the search stops trying further candidates.
                    switch (result = trialBoard.searchSolution(deep - 1, false)) {
                        default :
                            bestGuess = 2;
                            break jjOut;
                        case 0 :
                            // This candidate is false: use it to shrink
                            if (eliminateCandidate(i, j, k))
                                throw new GameException();
                            else
                                altCandidate = true;
                            break;
                        case 1 :
                            guess = (char) (k + 49);
                            bestGuess++;
                            break;
                    }
                } catch (BlankScreen gsx) {
                    // The copy could not be solved any further
                    bestGuess = 2;
                    break jjOut;
                } catch (GameException gx) {
                    // The candidate leads to a contradiction
                    eliminateCandidate(i, j, k);
                    altCandidate = true;
                    continue;
                }
            }
            // Exactly one candidate completed the grid, so it is placed here as a trial value. If
            // no candidate survived, the grid is impossible.
            if (bestGuess == 1) {
                placeTrial(guess, i, j);
                return 1;
            } else {
                if (bestGuess == 0)
                    throw new GameException("branchOnGuess detected unsolvable");
                else {
                    // Candidates were eliminated and several remain open. The caller treats this
                    // as progress without a placement.
                    if (altCandidate && bestGuess > 1)
                        return -1;
                    else
                        return bestGuess;
                }
            }
        } else
            throw new GameException("branchOnGuess unable to find a cell to test");
    }

    /**
     * searchSolution is the local workhorse for solving the grid. <br>
     * It is called by solve() to work on a grid until it stops or else completes
     * the grid. Sets the rating when the grid is completed.
     *
     * @return 1 if the grid was completed, or a value greater than 1 if a guess
     *         left more than one viable candidate.
     *
     * @exception GameException It is possible to detect an impossible solution
     *                grid at any point. This exception may be thrown at any of the
     *                placeTrial or propagateValue calls.
     * @exception BlankScreen is thrown when no strategy makes further progress.
     * @exception OptionsScreen is thrown if difficulty level is set and exceeded by
     *                the grid solution procedure.
     */
    private int searchSolution(int deep, boolean thorough) throws GameException, BlankScreen, OptionsScreen {
        int i;
        // Set after a guess that only eliminated candidates
        boolean whatif = false;
        int level1rating = 0, level2rating = 0, level3rating = 0, level4rating = 0, level5rating = 0,
                level6rating = 0;
        int result = -1;
        do {
            if ((i = applyNakedSingles(null)) > 0) {
                level1rating++;
                whatif = false;
                if (thorough)
                    switch (difficulty) {
                        case 1 :
                            // At levels 1 and 2, each naked-single pass must place at least 6 or 2
                            // cells, or all remaining empty cells when fewer are left. Otherwise
                            // the puzzle counts as too hard.
                            if (i < (emptyCells > 6 ? 6 : emptyCells))
                                throw new OptionsScreen();
                            break;
                        case 2 :
                            if (i < (emptyCells > 2 ? 2 : emptyCells))
                                throw new OptionsScreen();
                            break;
                    }
            } else if (!(thorough && difficulty < 3)) {
                // In thorough mode, hidden singles are used only from level 3 upward.
                i = applyHiddenSingles(null);
                if (i > 0) {
                    level2rating++;
                    if (i == 1)
                        level3rating++;
                    whatif = false;
                }
            } else
                // Hidden singles are beyond the requested difficulty
                throw new OptionsScreen();
            // A break with result 1 is the only normal exit. The do-while condition is never false
            // after a pass that reaches the strategies below.
            if (solved || emptyCells == 0) {
                result = 1;
                break;
            } else if (i > 0)
                continue;
            else if (thorough && difficulty < 4)
                throw new OptionsScreen();
            // In thorough mode, locked candidates and subsets are used only from level 4, and
            // guessing only from level 5.
            if ((i = applyLockedCandidates()) > 0) {
                whatif = false;
                level4rating++;
            } else if ((i = applySubsetRules()) > 0) {
                level5rating++;
                whatif = false;
            } else if (thorough && difficulty < 5)
                throw new OptionsScreen();
            else if (deep > 0 && !whatif) {
                // whatif blocks a second guess until some other strategy has made progress. A
                // guess that only eliminated candidates followed by no progress ends in
                // BlankScreen.
                try {
                    result = branchOnGuess(deep);
                } catch (OptionsScreen gse) {
                    /**
                     * If explicitly called for "thorough" rating, its useless to say no to every
                     * guess
                     */
                    if (thorough)
                        throw gse;
                }
                // -1 means the guess removed candidates without placing a value, so the loop runs
                // again on the reduced grid.
                if (result < 0) {
                    // The guess candidate was shrunk out as being incorrect
                    i = 1;
                    level6rating++;
                    whatif = true;
                } else if (result > 1) {
                    // Non-unique or unviable
                    break;
                } else {
                    // Single valid solution
                    i = 1;
                    level6rating++;
                    result = 1;
                    whatif = false;
                }
                level3rating++;
            } else {
                // Just a plain old unfinished and unproductive puzzle
                throw new BlankScreen();
            }
            Thread.yield();
        } while (i > 0);
        // The rating packs the strategy counts into decimal positions. Naked-single passes count
        // in the units, as do single-cell hidden passes and guesses. Hidden-single passes count in
        // the hundreds, locked-candidate or subset passes in the thousands, and guesses in the
        // hundred thousands. For example, 20 naked passes, 4 hidden passes of which 3 placed one
        // cell, and 2 locked passes give 20 + 3 + 400 + 2000 = 2423.
        if (result == 1) {
            rating = level1rating;
            rating += level3rating;
            rating += level2rating * 100;
            rating += (level4rating + level5rating) * 1000;
            rating += 100000 * level6rating;
        }
        return result;
    }

    /**
     * Solve the current grid. Systematically removes and fills in missing
     * candidates. This procedure can fail due to either an missing or impossible
     * solution for the current entry grid board state.<br>
     *
     * @param deep
     *            how many levels of recursive guessing the solver may use
     * @param thorough
     *            true if the solver should stop when the puzzle exceeds the
     *            difficulty level
     *
     * @return 1 if the puzzle has only 1 possible solution.
     *
     * @exception GameException when we detect an impossible puzzle.
     * @exception OptionsScreen when we find it is necessary to use a higher skill
     *                level to solve the puzzle, than what the player has asked for.
     * @exception BlankScreen when we run out of viable and productive solving
     *                strategies
     */
    public final int solve(int deep, boolean thorough) throws GameException, BlankScreen, OptionsScreen {
        // The order matters: trial values go first, then candidates are rebuilt from the remaining
        // cells. A failure leaves rating at 0.
        rating = 0;
        clearTrials();
        resetCandidates();
        propagateGivens();
        return searchSolution(deep, thorough);
    }

    /**
     * Generate a new puzzle for the given difficulty level (1..4). Random digits
     * are placed until the grid is solved with a low enough rating, then clues are
     * removed while the rating stays within the limits of the level.
     */
    public final void generate(int toughness) {
        /* While we work on the grid we set an indicator */
        generating = true;
        // generating blocks saveState and clearEntries. finally clears it even if generation
        // fails.
        try {
            Random r = new Random();
            int filled = 0;
            int minRating = 0, maxRating = 0, stoppingPoint = 0;
            difficulty = toughness;
            // The rating ranges select strategies through the decimal positions of the rating.
            // Levels 1 and 2 (at most 8 and 25) allow naked singles only, because one
            // hidden-single pass already adds 100. Level 3 (100..999) needs hidden singles but no
            // locked candidates. Level 4 (1000..99999) needs locked candidates or subsets but no
            // guess. Any other value falls back to the level 1 limits.
            switch (difficulty) {
                default :
                    minRating = 1;
                    maxRating = 8;
                    stoppingPoint = 42;
                    break;
                case 2 :
                    minRating = 1;
                    maxRating = 25;
                    stoppingPoint = 30;
                    break;
                case 3 :
                    minRating = 100;
                    maxRating = 999;
                    break;
                case 4 :
                    minRating = 1000;
                    maxRating = 99999;
                    break;
            }
            do {
                if (listener != null)
                    listener.setProgress((81 - emptyCells) * 50 / 81);
                int index = (r.nextInt() % 81);
                if (index < 0)
                    index = 0 - index;
                if (cellStates[index] == STATE_EMPTY) {
                    int row = index / 9;
                    int col = index - row * 9;
                    int k = 0;
                    // The first nine clues take digits '1'..'9' once each. Later clues skip filled
                    // % 9 open candidates, wrapping over the digits.
                    if (filled >= 9) {
                        // Skip some candidates of the cell, wrapping around
                        int skip = filled % 9;
                        if (skip < 0)
                            skip = 0 - skip;
                        while (true) {
                            if (candidates[col][row][k % 9]) {
                                if (skip > 0) {
                                    --skip;
                                    k++;
                                    continue;
                                }
                                break;
                            }
                            k++;
                        }
                    } else {
                        k = filled;
                    }
                    setFixedValue((char) (49 + (k % 9)), col, row);
                    filled++;
                    try {
                        // Searching starts only after more than nine clues, with up to 10 levels
                        // of guessing.
                        if (filled > 9)
                        {
                            searchSolution(10, false);
                        }
                        // resetCandidates clears solved, so a grid that is too hard keeps the loop
                        // going and gets another clue.
                        if (solved && rating > maxRating) {
                            // Too hard: clear the trial values and rebuild the candidates
                            clearTrials();
                            resetCandidates();
                            propagateGivens();
                            applyLockedCandidates();
                            applySubsetRules();
                        }
                    } catch (GameException gx) {
                        // A contradiction restarts generation from an empty board.
                        reset();
                        filled = 0;
                        continue;
                    } catch (BaseScreen gss) {
                    }
                }
            } while (!solved || rating > maxRating);
            // We are *SOLVED* - capture grid data
            solution = new char[81];
            // The solution includes the trial values filled in by the search.
            System.arraycopy(cellValues, 0, solution, 0, solution.length);
            Cell[] removable;
            unusedDigits = 0;
            bestRating = 0;
            bestClueCount = 81;
            bestStates = new byte[81];
            attemptCount = 0;
            removable = findRemovableCells(0);
            int k = removable.length;
            // With fewer than 8 removable clues, one extra clue is added first.
            if (k < 8)
                removable = addRandomCells(k + 1, removable);
            do {
                if (listener != null)
                    listener.setProgress(50);
                removable = findRemovableCells(0);
                if ((k = removable.length) > 12) {
                    int xtras = 12;
                    // This keeps at most 12 removable clues, but never pre-clears the grid below
                    // 29 clues, taking filled as the clue count. For example, filled 35 and k 20
                    // give 35 + 12 - 20 = 27 < 29, so xtras = 29 + 20 - 35 = 14, and 6 clues are
                    // cleared, leaving 29.
                    if (filled + 12 - k < 29)
                        xtras = 29 + k - filled;
                    if (xtras < k)
                        removable = pickRandomCells(xtras, removable);
                }
                int attemptsBefore = attemptCount;
                trimRecursive(0, maxRating, minRating, removable, 1);
                if (bestRating == 0)
                // Add another clue and try again
                {
                    // No clue set met the minimum rating. Once the attempts are spent, or the
                    // removable clues were all taken without a single solve (the depth limit of
                    // level 1 keeps them above 35), more clues cannot help: start over.
                    if (attemptCount > MAX_ATTEMPTS || attemptCount == attemptsBefore && removable.length > 0) {
                        reset();
                        solved = false;
                        generate(toughness);
                        return;
                    }
                    // Otherwise one more clue is added and trimming is retried.
                    removable = addRandomCells(k + 1, removable);
                }
            } while (bestRating == 0);
            clearTrials();
            // Solve the grid before restoring the best clue states
            try {
                // This refills the cells left empty by clearTrials, as far as the solver gets, so
                // that cells which bestStates marks as fixed carry their digit again before the
                // states are overwritten. Any failure is ignored because only the values matter
                // here.
                solve(0, false);
            } catch (Exception gx) {
            }
            // bestStates was only ever copied after a search that filled the whole grid, so it
            // marks the kept clues as fixed and every other cell as trial. After this copy,
            // clearTrials empties exactly the non-clue cells.
            System.arraycopy(bestStates, 0, cellStates, 0, bestStates.length);
            // countFixed counts the clues. Levels 1 and 2 are padded up to 42 and 30 clues from
            // the solution.
            if ((k = countFixed()) < stoppingPoint)
                addRandomCells(stoppingPoint - k, null);
            clearTrials();
            // The candidates are rebuilt for the final clue set, so hints and brute checks see it.
            resetCandidates();
            try {
                propagateGivens();
            } catch (GameException gx) {
            }
            if (listener != null)
                listener.clearProgress();
        } finally {
            generating = false;
        }
    }

    /**
     * Recursively try removing the given clues, remembering the clue set with the
     * best rating within the limits.
     */
    private void trimRecursive(int deep, int maxLevel, int minLevel, Cell[] aa, int level) {
        // The search over clue sets grows exponentially, so it ends once the attempts are spent.
        if (attemptCount > MAX_ATTEMPTS)
            return;
        int insert = 0;
        int[] keepers = new int[aa.length];
        for (int i = 0; i < aa.length; i++)
        {
            int col = aa[i].col;
            int row = aa[i].row;
            int ii = col + row * 9;
            char val = cellValues[ii];
            clearCellAt(ii);
            // While a digit still has more than 5 clues, or more than 35 clues remain, the removal
            // is accepted without solving. This skips the expensive check where the grid is still
            // well constrained.
            if (digitPlacedCounts[val - 49] > 5 || placedCount > 35) {
                keepers[insert] = i;
                insert++;
            } else {
                if (digitPlacedCounts[val - 49] == 0)
                    unusedDigits++;
                // The grid is only solved while fewer than 2 digits have lost all their clues. Two
                // absent digits could be swapped in any solution.
                if (unusedDigits < 2) {
                    clearTrials();
                    // After clearTrials only fixed cells are filled, so this counts the clues.
                    int clueCount = 81 - emptyCells;
                    try {
                        attemptCount++;
                        solve(deep, true);
                        // Only a completed search sets a rating here, because solve reset it to 0.
                        // The best set is the highest rating within limits, or the same rating
                        // with fewer clues.
                        if (rating <= maxLevel) {
                            if ((rating > bestRating
                                    || clueCount < bestClueCount && rating == bestRating)
                                    && rating >= minLevel) {
                                bestRating = rating;
                                bestClueCount = clueCount;
                                System.arraycopy(cellStates, 0, bestStates, 0, cellStates.length);
                            }
                            keepers[insert] = i;
                            insert++;
                        }
                    } catch (Exception gx) {
                    }
                }
            }
            // The clue is restored before the next one is tried, so each removal in this loop is
            // tested alone.
            setFixedValue(val, col, row);
            if (digitPlacedCounts[val - 49] == 1)
                unusedDigits--;
        }
        Thread.yield();
        // At the easiest level the recursion stops below depth 5 to bound generation time.
        if (level > 5 && difficulty == LEVEL_ONE)
        // Stop deep recursion for the easiest level
        {
            return;
        }
        if (insert > 0) {
            Cell[] na = new Cell[insert];
            for (int i = 0; i < insert; i++)
                na[i] = aa[keepers[i]];
            // Each kept clue is removed in turn, and the recursion only sees the clues after it.
            // Every combination is therefore tried once, in list order. The last clue has no
            // successors, which is why the loop stops one short.
            for (int i = 0; i < na.length - 1; i++) {
                int col = na[i].col;
                int row = na[i].row;
                int ii = col + row * 9;
                char val = cellValues[ii];
                clearCellAt(ii);
                Cell[] nb = new Cell[na.length - (i + 1)];
                System.arraycopy(na, i + 1, nb, 0, nb.length);
                trimRecursive(deep, maxLevel, minLevel, nb, level + 1);
                setFixedValue(val, col, row);
                // The top level maps its progress to 50..100.
                if (level == 1 && listener != null)
                    listener.setProgress((i + 1) * 50 / aa.length + 50);
            }
        }
    }

    /** Scan to find all deletable cells at 1 pass. */
    private Cell[] findRemovableCells(int deep) {
        int insert = 0;
        Cell[] m = new Cell[81];
        for (int i = 0; i < 81; i++) {
            // A clue counts as removable when the grid still solves within the level without it. A
            // throw from solve means it is not removable.
            if (cellStates[i] == STATE_FIXED) {
                char val = cellValues[i];
                clearCellAt(i);
                clearTrials();
                try {
                    solve(deep, true);
                    m[insert] = new Cell(i % 9, i / 9);
                    insert++;
                } catch (Exception gex) {
                }
                setFixedValue(val, i % 9, i / 9);
            }
        }
        Cell[] k = new Cell[insert];
        System.arraycopy(m, 0, k, 0, k.length);
        return k;
    }

    /**
     * Keep the given number of removables, picked randomly from an array of
     * removable cells. The other cells are cleared.
     */
    private Cell[] pickRandomCells(int keep, Cell[] k) {
        // keep must not exceed k.length.
        int i = k.length - keep;
        /** Number of members that should not survive. */
        Random r = new Random();
        while (i > 0) {
            int ii = (r.nextInt() % k.length);
            if (ii < 0)
                ii = 0 - ii;
            if (k[ii].col < 0)
                /** Removed, already. */
                continue;
            clearCellAt(k[ii].col + k[ii].row * 9);
            i--;
            // The entry is marked as dropped. Its Cell object is changed in place.
            k[ii].col = (-1);
        }
        /** Collect the cells that were kept. */
        Cell[] a = new Cell[keep];
        int kk = 0;
        // The kept entries are copied in their original order.
        for (i = 0; i < keep; i++) {
            while (k[kk].col < 0) /* Advance past any array holes */ {
                kk++;
            }
            a[i] = k[kk++];
        }
        return a;
    }

    /**
     * Add randomly chosen clues from the solution, extending the given cell list
     * to the given size.
     */
    private Cell[] addRandomCells(int keep, Cell[] k) {
        Cell[] a = new Cell[keep];
        int degree = 0;
        int i = 0;
        if (k != null) {
            // Only keep minus the list length clues are added. A failure ends the loop early and
            // leaves the trailing slots null.
            degree = keep - k.length;
            System.arraycopy(k, 0, a, 0, k.length);
            i = k.length;
        } else
        {
            degree = keep;
        }
        Random p = new Random();
        try {
            while (degree > 0) {
                int index = (p.nextInt() % 81);
                if (index < 0)
                    index = 0 - index;
                if (cellStates[index] == STATE_FIXED)
                    continue;
                int row = index / 9;
                int col = index - row * 9;
                // This needs a solution grid.
                setFixedValue(solution[index], col, row);
                a[i] = new Cell(col, row);
                i++;
                degree--;
            }
        } catch (Exception pex) {
        }
        return a;
    }

    /** Report how many fixed cells exist in the grid. */
    private int countFixed() {
        int v = 0;
        for (int i = 0; i < 81; i++)
            if (cellStates[i] == STATE_FIXED)
                v++;
        return v;
    }

    /**
     * Get wrong count. Returns the total number of cells with incorrect user
     * entered values, as compared to a full set of known correct values.
     */
    public final int getWrongCount() {
        // Wrong entries are only tracked against a known solution.
        if (solution == null)
            return 0;
        return wrongCount;
    }

    /**
     * Fill in the next hint cell. Returns false if no hint is available.
     */
    public final boolean nextHint(Cell c) {
        // The hint list is built once and reused until the board changes. A failure leaves hints
        // null, so the next call tries again.
        if (hints == null) {
            try {
                clearTrials();
                resetCandidates();
                propagateGivens();
                // Above level 3, locked candidates and subsets run first so the singles they
                // reveal are offered.
                if (difficulty > 3) {
                    applyLockedCandidates();
                    applySubsetRules();
                }
                hintIndex = 0;
                // At most 16 hints are collected.
                Cell[] b = new Cell[16];
                int a = applyNakedSingles(b);
                if (difficulty > 2)
                    a += applyHiddenSingles(b);
                // Hints fill b from the front without gaps, so the first a entries are the hints.
                hints = new Cell[a];
                System.arraycopy(b, 0, hints, 0, a);
            } catch (Exception ex) {
            }
        }
        if (hints != null && hints.length > 0) {
            c.col = hints[hintIndex].col;
            c.row = hints[hintIndex].row;
            c.value = hints[hintIndex].value;
            // The index wraps around, so repeated calls cycle through the hints.
            hintIndex++;
            hintIndex %= hints.length;
            return true;
        } else
            return false;
    }
}
