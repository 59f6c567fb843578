package unnamed;

/**
 * Declares no members; all behaviour comes from BaseScreen.
 */
public final class BlankScreen extends BaseScreen {
	
}
