package unnamed;

/**
 * Thrown when no solving strategy makes further progress. All behaviour comes from BaseScreen.
 */
public final class BlankScreen extends BaseScreen {
	
}
