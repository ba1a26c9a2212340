package device;

/**
 * A menu: the controller menu, or the controllers found.
 */
public final class MenuState extends State {
	private final String[] options;

	MenuState(ConnectionManager manager, String label, String[] options) {
		super(manager, label);
		this.options = options;
	}

	/** Label of the select command. */
	public static String defaultText() {
		return ConnectionManager.text(ConnectionManager.SELECT, null);
	}

	public int getStateCode() {
		return 1;
	}

	/** Label of the back command. */
	public String getBackLabel() {
		return ConnectionManager.text(ConnectionManager.BACK, null);
	}

	public String[] getOptions() {
		return this.options;
	}

	public State select(int index) {
		return this.manager.select(this, index);
	}

	/** Back. */
	public State advance() {
		return this.manager.back(this);
	}
}
