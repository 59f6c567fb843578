/*
 * Runs the game's load method on its own thread, so loading does not block the code that starts
 * it.
 */
package unnamed;

import telderia.sudoku.SudokuGame;

public final class LoadThread extends Thread {

    
    public SudokuGame game;

    
    public LoadThread(SudokuGame controller) {
        this.game = controller;
    }

    public final void run() {
        game.load();
    }
}
