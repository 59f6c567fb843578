package unnamed;

import java.util.TimerTask;

/**
 * Timer task that passes a stored code back to the board canvas.
 */
public final class GameTimerTask extends TimerTask {

  /**
   * The BoardCanvas which to make the callback.
   */
  private BoardCanvas owner;

  /**
   * The digit code passed to the callback.
   */
  public int code;

  /**
   * Creates the task for the given canvas.
   *
   * @param parent the canvas to call back
   */
  public GameTimerTask( BoardCanvas parent ) {
    owner = parent;
  }

  /**
   * This method is called by the timer and passes the code to the owner.
   */
  public final void run() {
    // The code is read when the timer fires, so a value set after scheduling is the one the canvas
    // receives.
    owner.setHighlightDigit( code );
  }
};
