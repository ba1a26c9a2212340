package device;

/**
 * The flow at rest: shown as the screen it was opened from (the game).
 */
public final class StartState extends State {
	StartState(ConnectionManager manager) {
		super(manager, null);
	}

	public int getStateCode() {
		return 0;
	}

	/** Opens the controller menu. */
	public State begin() {
		return this.manager.home();
	}

	/** At the start of the MIDlet: straight on to the game. */
	public State resume() {
		return this.manager.idle();
	}

	/** After a final loss: the lost-controller prompt, else the game. */
	public State end() {
		return this.manager.lost();
	}
}
