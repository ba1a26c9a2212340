package event;

/**
 * A controller key or button event. Codes 1 to 4 are the directions (up, down, left, right),
 * the others the buttons.
 */
public final class KeyEvent {
	private final int source;
	private final int aux;
	private final int key;

	public KeyEvent(int source, int aux, int key) {
		this.source = source;
		this.aux = aux;
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}
}
