package event;

/**
 * Receives balanced press and release events.
 */
public interface KeyListener {
	void onPressed(KeyEvent e);

	void onReleased(KeyEvent e);
}
