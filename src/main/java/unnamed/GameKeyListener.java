/*
 * Passes KeyEvents on to the game canvas. A press sets one of the four static held flags on
 * GloftPOPC and is forwarded to GameCore.canvas.keyPressed. A release forwards the mapped key and
 * clears its held flag. keysCleared makes the first press after any release wipe all held flags
 * and the owner's pending numeric keys, and each release resets it.
 */
package unnamed;

import event.KeyEvent;
import event.KeyListener;

final class GameKeyListener implements KeyListener {
	private final GloftPOPC owner;

	private GameKeyListener(GloftPOPC owner) {
		this.owner = owner;
	}

	public void onPressed(KeyEvent event) {
		if (!GloftPOPC.keysCleared) {
			GloftPOPC.key1Held = false;
			GloftPOPC.key2Held = false;
			GloftPOPC.key3Held = false;
			GloftPOPC.key4Held = false;
			// The pending flags are cleared here so that a later release cannot substitute a stale
			// numeric key.
			this.owner.pendingKey1 = false;
			this.owner.pendingKey3 = false;
			this.owner.pendingKey7 = false;
			this.owner.pendingKey9 = false;
			GloftPOPC.keysCleared = true;
		}

		int key = keyOf(event);
		switch (key) {
		case 1:
			GloftPOPC.key1Held = true;
			break;
		case 2:
			GloftPOPC.key2Held = true;
			break;
		case 3:
			GloftPOPC.key3Held = true;
			break;
		case 4:
			GloftPOPC.key4Held = true;
			break;
		}

		// A press of keys 1-4 has just set its own flag, so in scene 10 those presses never reach
		// the canvas. Other keys are also dropped while any of the four is still held.
		if ((GameCore.scene == 10)
				&& ((GloftPOPC.key1Held) || (GloftPOPC.key2Held)
						|| (GloftPOPC.key3Held) || (GloftPOPC.key4Held))) {
			return;
		}

		GameCore.canvas.keyPressed(key);
	}

	public void onReleased(KeyEvent event) {
		GloftPOPC.keysCleared = false;
		int key = keyOf(event);

		// A set pending flag replaces the key sent in the first keyReleased. If several are set,
		// the last check wins (9 over 7 over 3 over 1), and every set flag is cleared.
		if (this.owner.pendingKey1) {
			key = GameCore.KEY_NUM1;
			this.owner.pendingKey1 = false;
		}
		if (this.owner.pendingKey3) {
			key = GameCore.KEY_NUM3;
			this.owner.pendingKey3 = false;
		}
		if (this.owner.pendingKey7) {
			key = GameCore.KEY_NUM7;
			this.owner.pendingKey7 = false;
		}
		if (this.owner.pendingKey9) {
			key = GameCore.KEY_NUM9;
			this.owner.pendingKey9 = false;
		}

		// The substituted key, if any, is released first. The event's own key is then recomputed,
		// its held flag is cleared, and it is released as well.
		GameCore.canvas.keyReleased(key);

		int realKey = keyOf(event);
		switch (realKey) {
		case 1:
			GloftPOPC.key1Held = false;
			break;
		case 2:
			GloftPOPC.key2Held = false;
			break;
		case 3:
			GloftPOPC.key3Held = false;
			break;
		case 4:
			GloftPOPC.key4Held = false;
		}

		GameCore.canvas.keyReleased(realKey);
	}


	// Maps an input event code to a canvas key code; codes 6 and 8 only map in scene 10.
	private static int keyOf(KeyEvent event) {
		int code = event.getKey();
		switch (code) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			if (GameCore.scene == 10) {
				return 35;
			}
			break;
		case 7:
			return 7;
		case 8:
			if (GameCore.scene == 10) {
				return 6;
			}
			break;
		default:
			return 0;
		}

		// Codes 6 and 8 fall out of the switch to here outside scene 10 and give -100, while
		// unknown codes give 0.
		return -100;
	}


	/**
	 * The second argument is ignored.
	 */
	GameKeyListener(GloftPOPC owner, EmptyHolder unused) {
		this(owner);
	}
}
