/*
 * Repeating timer task that shows the game canvas and calls the game's undoMove every 600 ms until
 * the puzzle reports no wrong entries, then cancels itself. The constructor schedules the task on
 * the game's shared timer, so creating an instance starts it. commandAction repeats the same setup
 * when okCommand is chosen.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import telderia.sudoku.SudokuGame;

public final class CountdownTask extends TimerTask implements CommandListener {

    private int movesLeft;

    private SudokuGame game;

    private Command okCommand;

    public CountdownTask(SudokuGame controller) {

        game = controller;
        game.display.setCurrent(game.canvas);
        movesLeft = game.puzzle.getWrongCount();

        game.timer.scheduleAtFixedRate(this, 600, 600);

    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            game.display.setCurrent(game.canvas);
            movesLeft = game.puzzle.getWrongCount();

            game.timer.scheduleAtFixedRate(this, 600, 600);

        }
    }

    public final void run() {

        game.undoMove();

        movesLeft--;
        if (game.puzzle.getWrongCount() < 1) {
            cancel();
        }

    }
}
