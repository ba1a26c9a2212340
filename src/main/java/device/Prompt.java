package device;

/**
 * A message that closes itself after its timeout or on OK.
 */
public final class Prompt extends State {
	/** Milliseconds before a prompt closes itself. */
	static final long TIMEOUT = 3000;

	private final String text;
	private final int severity;

	/** severity: 0 info sound, 1 warning sound. */
	Prompt(ConnectionManager manager, String label, String text, int severity) {
		super(manager, label);
		this.text = text;
		this.severity = severity;
	}

	/** Label of the OK command. */
	public static String defaultText() {
		return ConnectionManager.text(ConnectionManager.OK, null);
	}

	public int getStateCode() {
		return 3;
	}

	/** The body text. */
	public String getText() {
		return this.text;
	}

	public long getTimeout() {
		return TIMEOUT;
	}

	public int getSeverity() {
		return this.severity;
	}

	/** Back to the game. */
	public State advance() {
		return this.manager.idle();
	}
}
