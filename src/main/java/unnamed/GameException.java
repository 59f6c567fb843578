package unnamed;

/**
* Thrown when the grid turns out impossible.
*/
public final class GameException extends BaseScreen {

  /**
  * Creates the exception without a message.
  */
  public GameException() {
    super();
  }

  /**
  * Creates the exception for a particular message.
  * 
  * @param message the error
  */
  public GameException( final String message ) {
    // The message is handed unchanged to BaseScreen.
    super( message );
  }
}
