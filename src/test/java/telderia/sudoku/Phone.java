package telderia.sudoku;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.BoardCanvas;
import unnamed.MessageBox;
import unnamed.SudokuBoard;

/** Starts the game as MicroEmulator does and drives it the way a user does. */
public final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet headless and waits until load has put the board on screen. */
    public static SudokuGame start() throws Exception {
        return start("memory", null);
    }

    /** Starts the MIDlet headless with the given record store ("memory" or "file"). */
    public static SudokuGame start(String rms, SudokuGame previous) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", SudokuGame.class.getName()});
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof SudokuGame && midlet != previous && field(midlet, "generator") != null)
                return (SudokuGame) midlet;
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    /** The MIDlet's own command of that field name, e.g. "newCommand". */
    public static Command command(SudokuGame game, String name) throws Exception {
        return (Command) field(game, name);
    }

    /** Issues a command as the phone does when the user picks it from the menu. */
    public static void pick(SudokuGame game, String name) throws Exception {
        game.commandAction(command(game, name), game.canvas);
    }

    /** Presses and releases a key on the board canvas. */
    public static void key(BoardCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Moves the cursor with the arrow keys to column x, row y. */
    public static void moveTo(BoardCanvas canvas, int x, int y) throws Exception {
        while (((Integer) field(canvas, "cursorCol")).intValue() != x)
            canvas.keyPressed(canvas.getKeyCode(((Integer) field(canvas, "cursorCol")).intValue() < x ? Canvas.RIGHT : Canvas.LEFT));
        while (((Integer) field(canvas, "cursorRow")).intValue() != y)
            canvas.keyPressed(canvas.getKeyCode(((Integer) field(canvas, "cursorRow")).intValue() < y ? Canvas.DOWN : Canvas.UP));
    }

    /** Moves to the cell and types the digit. */
    public static void type(BoardCanvas canvas, int x, int y, char digit) throws Exception {
        moveTo(canvas, x, y);
        key(canvas, digit);
    }

    /** The solution of a board, solved on a copy: solution[x + 9 * y]. */
    public static char[] solution(SudokuBoard board) throws Exception {
        SudokuBoard copy = new SudokuBoard();
        copy.loadState(board.saveState());
        if (copy.solve(5, false) != 1)
            throw new AssertionError("no single solution");
        char[] solution = new char[81];
        for (int i = 0; i < 81; i++)
            solution[i] = copy.getValue(i % 9, i / 9);
        return solution;
    }

    /** Index x + 9 * y of the first empty cell at or after start. */
    public static int emptyCell(SudokuBoard board, int start) {
        for (int i = start; i < 81; i++)
            if (board.getState(i % 9, i / 9) == SudokuBoard.STATE_EMPTY)
                return i;
        return -1;
    }

    /** A cell x + 9 * y and a digit that is wrong there but clashes with no digit on the board. */
    public static int[] wrongEntry(SudokuBoard board, char[] solution) {
        for (int i = emptyCell(board, 0); i >= 0; i = emptyCell(board, i + 1))
            for (char d = '1'; d <= '9'; d++)
                if (d != solution[i] && board.isValidDigit(d, i % 9, i / 9, false))
                    return new int[] {i, d};
        throw new AssertionError("no wrong entry fits");
    }

    /** Types the solution into every empty cell. */
    public static void fill(BoardCanvas canvas, SudokuBoard board) throws Exception {
        char[] solution = solution(board);
        for (int i = emptyCell(board, 0); i >= 0; i = emptyCell(board, i + 1))
            type(canvas, i % 9, i / 9, solution[i]);
    }

    /** Waits up to the given time for the condition to be true. */
    public static boolean waitFor(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** The text of the open overlay, or null if none is open. */
    public static String overlayText(BoardCanvas canvas) throws Exception {
        MessageBox box = canvas.overlay;
        return box == null ? null : (String) field(box, "text");
    }

    public static Object field(Object owner, String name) throws Exception {
        Class c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null)
                    throw e;
            }
        }
    }
}
