package unnamed;

import app.text.StringTable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and the app core: settings, the view (camera and screen Graphics) and the key
 * word that World.isHeld, wasPressed and wasReleased read.
 */
public class GameCore extends Canvas {
	static GloftPOPC midlet;
	static GameCore canvas;
	static int language;
	static int scene;
	static String pendingUrl;
	static int exitTimer;
	/** Centre of the 240 by 288 view in world pixels */
	static int cameraX;
	static int cameraY;
	/** The whole view is drawn upside down */
	static boolean flipped;
	static Graphics screenGraphics;
	/** Key word latched once an update: digit k at bit k, '*' 10, left 12, right 13, up 14, down 15, fire 16 */
	static int keysHeld;
	static int keysPressed;
	static int keysReleased;
	private static int keysDown;
	private static int downEdges;
	private static int upEdges;
	static boolean paused;
	private static boolean shown;
	private static boolean firstRun;
	private static byte[][] sequences = new byte[64][];
	/** Record store: record 1 holds the settings, record 2 the saved game */
	static final String STORE = "GloftPOPC";
	/** The player's state and the totals when the level began: the restart after death loads them */
	static short[] checkpoint;
	private static int[] checkpointCounters = new int[8];
	static boolean restart;
	/** A saved game waiting for its level's first update */
	private static short[] resumeData;
	private final ScreenMap touchMap = new ScreenMap();
	private int touchKey = HitRegions.NO_VALUE;
	private Thread loop;

	GameCore() {
		canvas = this;
		if (!restoreGame()) {
			Game.startLevel(0);
		}
	}

	static void initCore() {
		Game.init();
		firstRun = readRecord(1) == null;
	}

	static boolean isFirstRun() {
		return firstRun;
	}

	static void loadSettings() {
		byte[] data = readRecord(1);
		if (data != null && data.length > 0) {
			language = data[0];
			Settings.languageIndex = language;
		}
	}

	static void pause() {
		paused = true;
	}

	/** The controller is gone for good: save the game and stop it until the canvas shows again. */
	static void suspendGame() {
		paused = true;
		saveGame();
	}

	static void shutdown() {
		Settings.languageIndex = language;
		writeRecord(1, new byte[] {(byte) language});
		saveGame();
	}

	/**
	 * Writes the game to record 2: the level, the checkpoint, the player's state, then for each of
	 * the level's records whether its actor is still there and its snapshot.
	 */
	static void saveGame() {
		Fighter player = Game.player;
		if (player == null || checkpoint == null) {
			return;
		}
		int count = Game.slotActors.length;
		short[] data = new short[17 + count * 5];
		data[0] = (short) Game.level;
		System.arraycopy(checkpoint, 0, data, 1, 8);
		short[] state = new short[8];
		player.saveState(state);
		System.arraycopy(state, 0, data, 9, 8);
		for (int slot = 0; slot < count; slot++) {
			Actor a = Game.slotActors[slot];
			int at = 17 + slot * 5;
			// A snapshot that is not written leaves its first value at the mark
			data[at + 1] = Short.MIN_VALUE;
			if (a != null) {
				// A gate keeps no snapshot: 2 marks one that is open
				data[at] = (short) (a.mode == 5 && a.rootPart.clipBox != null
						&& a.rootPart.y <= a.posY - a.rootPart.clipBox[3] ? 2 : 1);
				if (a != player) {
					a.writeSnapshot(data, at + 1);
				}
			}
		}
		writeRecord(2, Game.toLE16(data));
	}

	/** Goes on from a saved game when there is one: its level now, the rest after the level's first update. */
	static boolean restoreGame() {
		byte[] bytes = readRecord(2);
		if (bytes == null || bytes.length < 34) {
			return false;
		}
		short[] data = new short[bytes.length / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (short) (bytes[2 * i] & 0xFF | bytes[2 * i + 1] << 8);
		}
		Game.startLevel(data[0]);
		if (data.length != 17 + Game.slotActors.length * 5) {
			// Saved with another layout of the level: the level starts afresh
			return true;
		}
		resumeData = data;
		for (int slot = 0; slot < Game.slotActors.length; slot++) {
			Actor a = Game.slotActors[slot];
			if (a.mode == 5) {
				// Flag 0x10 inverts where a gate starts: it starts as it was saved
				boolean open = data[17 + slot * 5] == 2;
				a.flags = a.getExtra(4) == 1 == open ? a.flags & ~0x10 : a.flags | 0x10;
			}
		}
		checkpoint = new short[8];
		System.arraycopy(data, 1, checkpoint, 0, 8);
		return true;
	}

	/**
	 * The level's first update ran: a saved game is put back, a restart loads the checkpoint, and a
	 * new level keeps the player's state as its checkpoint.
	 */
	static void levelBegun() {
		Fighter player = Game.player;
		short[] data = resumeData;
		resumeData = null;
		if (data != null) {
			short[] state = new short[8];
			System.arraycopy(data, 9, state, 0, 8);
			player.loadState(state);
			for (int slot = 0; slot < Game.slotActors.length; slot++) {
				Actor a = Game.slotActors[slot];
				int at = 17 + slot * 5;
				if (a == null || a == player) {
					continue;
				}
				if (data[at] == 0) {
					Game.removeActor(a);
				} else if (data[at + 1] != Short.MIN_VALUE) {
					a.readSnapshot(data, at + 1);
				}
			}
		} else if (restart && checkpoint != null) {
			player.loadState(checkpoint);
			System.arraycopy(checkpointCounters, 0, Game.counters, 0, 8);
		} else {
			checkpoint = new short[8];
			player.saveState(checkpoint);
			System.arraycopy(Game.counters, 0, checkpointCounters, 0, 8);
		}
		restart = false;
	}

	static void setExitTimer(int time) {
		exitTimer = time;
	}

	static byte[] readRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				return id <= store.getNumRecords() ? store.getRecord(id) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void writeRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				while (store.getNumRecords() < id) {
					store.addRecord(null, 0, 0);
				}
				store.setRecord(id, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("Cannot save: " + e);
		}
	}

	/** Shows the canvas again and lets the game go on. */
	void resume() {
		paused = false;
		Display display = Display.getDisplay(midlet);
		// Setting the canvas that is current again would hide it after showing it
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	protected void showNotify() {
		shown = true;
		paused = false;
		if (loop == null) {
			loop = new Thread(GloftPOPC.engine);
			loop.start();
		}
	}

	protected void hideNotify() {
		shown = false;
		keysDown = 0;
	}

	/** True while the loop should update the game. */
	static boolean isActive() {
		return shown && !paused;
	}

	protected void paint(Graphics g) {
		screenGraphics = g;
		Game.paint(g);
	}

	static synchronized void latchKeys() {
		// The controller's diagonal acts alone: the two directions it is made of are not seen
		GloftPOPC m = midlet;
		int hidden = m.pendingKey1 || m.pendingKey3 || m.pendingKey7 || m.pendingKey9 ? 0xF000 : 0;
		keysPressed = downEdges & ~hidden;
		keysReleased = upEdges;
		keysHeld = (keysDown | downEdges) & ~hidden;
		downEdges = 0;
		upEdges = 0;
	}

	/** Forgets every key, so that a key must be pressed again. */
	static synchronized void resetKeys() {
		keysDown = keysHeld = keysPressed = keysReleased = downEdges = upEdges = 0;
	}

	/** Key codes: phone digits and '*', the raw directions and select (-1 to -5), and the controller's codes. */
	static int keyBit(int code) {
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			return 1 << code - KEY_NUM0;
		}
		switch (code) {
		case KEY_STAR:
			return 1 << 10;
		case -3:
		case 3:
			return 1 << 12;
		case -4:
		case 4:
			return 1 << 13;
		case -1:
		case 1:
			return 1 << 14;
		case -2:
		case 2:
			return 1 << 15;
		case -5:
		case 5:
			return 1 << 16;
		case 7:
			// The controller's second button sheathes, as 0 does.
			return 1;
		}
		return 0;
	}

	protected synchronized void keyPressed(int code) {
		if (code == -6) {
			// The left soft key opens the controller menu; the right one does so only with a
			// controller connected, and makes it deliver.
			GloftPOPC.openControllerMenu();
			return;
		}
		if (code == -7) {
			GloftPOPC.startController();
			return;
		}
		int bit = keyBit(code);
		keysDown |= bit;
		downEdges |= bit;
		if (code >= 1 && code <= 4) {
			pressDiagonal();
		}
	}

	/** Two of the controller's directions held press the matching keypad diagonal. */
	private void pressDiagonal() {
		int digit = 0;
		if (GloftPOPC.key1Held && GloftPOPC.key3Held) {
			digit = 1;
			midlet.pendingKey1 = true;
		} else if (GloftPOPC.key1Held && GloftPOPC.key4Held) {
			digit = 3;
			midlet.pendingKey3 = true;
		} else if (GloftPOPC.key2Held && GloftPOPC.key3Held) {
			digit = 7;
			midlet.pendingKey7 = true;
		} else if (GloftPOPC.key2Held && GloftPOPC.key4Held) {
			digit = 9;
			midlet.pendingKey9 = true;
		}
		if (digit != 0) {
			keysDown |= 1 << digit;
			downEdges |= 1 << digit;
		}
	}

	protected synchronized void keyReleased(int code) {
		int bit = keyBit(code);
		if ((keysDown & bit) != 0) {
			keysDown &= ~bit;
			upEdges |= bit;
		}
	}

	/** Touches are laid out for a 320 by 250 area: scale them and send the code of the region hit. */
	protected void pointerPressed(int x, int y) {
		touchMap.onTouch(x * 320 / getWidth(), y * 250 / getHeight());
		int key = touchMap.getLastResult();
		if (key != HitRegions.NO_VALUE) {
			touchKey = key;
			keyPressed(key);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (touchKey != HitRegions.NO_VALUE) {
			keyReleased(touchKey);
			touchKey = HitRegions.NO_VALUE;
		}
	}

	static int toScreenX(int x) {
		return x - (cameraX - 120);
	}

	static int toScreenY(int y) {
		return y - (cameraY - 144) + 16;
	}

	static int flipY(int y) {
		return 304 + 16 - y;
	}

	/** Clips g to the game view below the top bar. */
	static void clipToView(Graphics g, boolean keep) {
		g.setClip(0, 16, 240, 288);
	}

	static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/** Fills the part of a rectangle on the screen and in the clip: rgb at alpha 0 to 255, 255 opaque. */
	static void fillRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		// drawRGB does not clip
		int left = Math.max(x, Math.max(g.getClipX(), 0));
		int top = Math.max(y, Math.max(g.getClipY(), 0));
		w = Math.min(x + w, Math.min(g.getClipX() + g.getClipWidth(), 240)) - left;
		h = Math.min(y + h, Math.min(g.getClipY() + g.getClipHeight(), 320)) - top;
		x = left;
		y = top;
		if (w <= 0 || h <= 0) {
			return;
		}
		if (alpha >= 255) {
			g.setColor(rgb);
			g.fillRect(x, y, w, h);
			return;
		}
		int[] row = new int[w];
		int argb = (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/** A plain sprite's end: its countdown or its sequence ran out. */
	static void triggerState(int id) {
		Game.releaseSlot(id);
	}

	/** Text of string id, as the handset's bytes. */
	static byte[] getSequence(int id) {
		if (sequences[id] == null) {
			sequences[id] = StringTable.getInstance().get(id).getBytes();
		}
		return sequences[id];
	}
}
