package device;

/**
 * A node of the controller flow that Navigator shows: 0 StartState, 1 MenuState, 2 AsyncState,
 * 3 Prompt.
 */
public abstract class State {
	final ConnectionManager manager;
	private final String label;

	State(ConnectionManager manager, String label) {
		this.manager = manager;
		this.label = label;
	}

	public abstract int getStateCode();

	/** The screen title. */
	public String getLabel() {
		return this.label;
	}
}
