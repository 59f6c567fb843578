package unnamed;

/**
* A screen that displays an error message.
*/
public final class GameException extends BaseScreen {

  /**
  * Creates the screen without a message.
  */
  public GameException() {
    super();
  }

  /**
  * Creates the screen for a particular message.
  * 
  * @param message error to display
  */
  public GameException( final String message ) {
    // The message is handed unchanged to BaseScreen.
    super( message );
  }
}
