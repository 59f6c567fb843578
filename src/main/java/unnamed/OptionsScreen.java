package unnamed;

/**
 * Thrown when a puzzle needs more than its level allows. All behaviour comes from BaseScreen.
 */
public final class OptionsScreen extends BaseScreen {

}
