package unnamed;

/**
 * The game loop kept in GloftPOPC.engine: 24 updates a second, each followed by a repaint.
 */
final class GameSession implements Runnable {
	/** Milliseconds of one update */
	static final int TICK = 1000 / 24;

	public void run() {
		int ticks = 0;
		// A new MIDlet brings its own loop, and this one ends.
		while (GloftPOPC.engine == this) {
			long start = System.currentTimeMillis();
			if (GameCore.isActive()) {
				GameCore.latchKeys();
				Game.update();
				// No phone key is pressed while the controller is in use, so keep the backlight on.
				if (++ticks % 240 == 0 && GloftPOPC.isRunning()) {
					GloftPOPC.flashLights();
				}
				GameCore.canvas.repaint();
				GameCore.canvas.serviceRepaints();
			}
			long wait = TICK - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
