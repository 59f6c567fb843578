package unnamed;

/**
 * Checked exception that the solver's screens extend: GameException, BlankScreen and
 * OptionsScreen.
 */
public class BaseScreen extends Exception {

    public BaseScreen() {
        super();
    }

    public BaseScreen(String message) {
        super(message);
    }
}
