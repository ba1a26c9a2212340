package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The world: tile map, actors, player stats, events and script sequences, paths, the sprite pool
 * and draw list, effects, sound and the per-level tables. Actor calls it Game, Fighter World.
 * Levels load from /levels/<n>.txt and /levels/tables.txt; nothing is drawn from art.
 */
public class Game {
	/** Script ops, in the order of the level file's names */
	static final String[] OPS = {"activate", "run", "retreat", "trigger", "wake", "wait", "promote", "teleport",
			"leader", "control", "enqueue", "approach", "strike", "handle", "lock", "unlock", "sleep", "idle"};
	/** Colour of each tile type 0..11 */
	static final int[] TILE_RGB = {0x806040, 0x303048, 0x806040, 0x907050, 0x907050, 0x303048, 0x605048,
			0x605048, 0xA08060, 0xA08060, 0x907860, 0x907860};
	/** No tones while set */
	static boolean mute;
	/** Animation holding the effect sequences */
	static final int EFFECT_ANIM = 1;

	// Tile map: raw cells, type << 1, 1 | marker << 1, or 255 for empty
	static byte[] map = new byte[0];
	static int mapWidth;
	static int mapHeight;
	/** 1: the map changed this update, 2: it changed the update before, 4: a pickup may finish */
	static int worldFlags;

	// Actors
	static Actor[] actors = new Actor[0];
	static int actorCount;
	/** Level id (record field 4) of each entry of actors */
	static short[] actorIds = new short[0];
	/** Actor of each slot; a slot is the record's index and never reused in a level */
	static Actor[] slotActors = new Actor[0];
	/** Actors whose teardown update runs next, then reset() */
	static boolean[] removing = new boolean[0];
	static Fighter player;
	static Fighter leader;
	static int[] fighterSlots = {-1, -1, -1, -1};
	static int level;
	static int levelCount = 1;
	/** 1: the story game, where a killed guard drops the actor of its extra 2 */
	static int gameMode = 1;
	static int facing = 1;
	static int cutsceneTimer;
	static int hudIndex = -1;
	static boolean showSprites = true;

	// Stats and totals
	static int[] stats = new int[8];
	static int[] counters = new int[8];
	static int[] scoreTotals = new int[2];
	static int[] unlocks = new int[8];
	static int dirtyFlags;
	static int stateBits;
	static int lastIndex;
	static int lastSlot;

	// Per-level tables from /levels/tables.txt
	static short[] startHealth = {3};
	static short[] sideFlags = {0};
	static short[] levelMultipliers = {1, 1, 1, 1};
	static short[] durationTable = {24};
	static short[] speedTable = {24};
	static int[] keyMasks = new int[5];
	static int[] itemMasks = new int[5];
	static short[] startStats = {0, 3, 3, 0, 0, 0, 0, 0};
	static short[][] posTable = {{64, 512}};
	static short[][] hitOffsets = {{0, 40}, {0, 40}, {0, 40}};
	static short[][] dodgeOffsets = {{20, 40}, {20, 40}, {20, 40}};

	// Boxes
	static int[] frameBox = new int[4];
	static short[] viewBox = new short[4];
	private static short[] surfaceBox = new short[4];
	private static int[] bounds = new int[4];

	// Sprite pool and draw list
	static Sprite[] pool = new Sprite[0];
	static boolean[] poolUsed = new boolean[0];
	/** Draw entries: type 1 actor (owner = slot), type 2 sprite (owner = pool id), 0 free */
	static int[] drawType = new int[0];
	static int[] drawLayer = new int[0];
	static int[] drawOwner = new int[0];
	private static int[] drawOrder = new int[0];

	// Events: actor, bits
	static Actor[] eventActors = new Actor[16];
	static int[] eventBits = new int[16];
	static int eventCount;

	// Script sequences: ops per sequence, the sequences started and the one running
	static int[][][] scripts = new int[0][][];
	static int[] scriptIds = new int[0];
	/** A sequence runs once until lockSeq arms it again */
	static boolean[] scriptDone = new boolean[0];
	static int[] pending = new int[8];
	static int pendingCount;
	static int scriptPc;
	static int scriptSleep;

	// Paths: position of each registered path object
	static int[][] paths = new int[8][];

	// Effects and HUD
	static int shakeTicks;
	static int flashTicks;
	static int flashAlpha;
	static int points;
	static int pointsTicks;
	static int signal = -1;
	private static Sprite lightSprite;
	private static int lightRadius;
	private static int deathTicks;
	private static boolean warpPending;
	private static boolean controlPending;
	private static boolean ready;
	private static Animation[] animations = new Animation[64];
	private static boolean[] animLoaded = new boolean[64];
	static Random random = new Random();

	/**
	 * Once: the actor buffers, Fighter's tables and /levels/tables.txt.
	 */
	static void init() {
		ready = true;
		Actor.allocateBuffers();
		Fighter.loadTables(0);
		String[][] lines = readLines("/levels/tables.txt");
		Vector pos = new Vector(), hit = new Vector(), dodge = new Vector();
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] t = lines[i];
			if (t.length < 2) {
				continue;
			}
			short[] v = new short[t.length - 2];
			int[] w = new int[t.length - 2];
			for (int j = 2; j < t.length; j++) {
				w[j - 2] = parseNum(t[j]);
				v[j - 2] = (short) w[j - 2];
			}
			String name = t[1];
			if (t[0].equals("row")) {
				(name.equals("posTable") ? pos : name.equals("hitOffsets") ? hit : dodge).addElement(v);
			} else if (name.equals("startHealth")) {
				startHealth = v;
			} else if (name.equals("sideFlags")) {
				sideFlags = v;
			} else if (name.equals("levelMultipliers")) {
				levelMultipliers = v;
			} else if (name.equals("durationTable")) {
				durationTable = v;
			} else if (name.equals("speedTable")) {
				speedTable = v;
			} else if (name.equals("keyMasks")) {
				keyMasks = w;
			} else if (name.equals("itemMasks")) {
				itemMasks = w;
			} else if (name.equals("startStats")) {
				startStats = v;
			} else if (name.equals("levelCount")) {
				levelCount = w[0];
			}
		}
		posTable = toRows(pos, posTable);
		hitOffsets = toRows(hit, hitOffsets);
		dodgeOffsets = toRows(dodge, dodgeOffsets);
		// A new game: the starting stats, no totals
		for (int i = 0; i < 8; i++) {
			stats[i] = i < startStats.length ? startStats[i] : 0;
			counters[i] = unlocks[i] = 0;
		}
		scoreTotals[0] = scoreTotals[1] = 0;
	}

	private static short[][] toRows(Vector v, short[][] old) {
		if (v.size() == 0) {
			return old;
		}
		short[][] rows = new short[v.size()][];
		v.copyInto(rows);
		return rows;
	}

	/**
	 * Loads level n and builds its actors; the player gets key control.
	 */
	static void startLevel(int n) {
		if (!ready) {
			init();
		}
		String[][] lines = readLines("/levels/" + n + ".txt");
		if (lines == null) {
			throw new RuntimeException("no level " + n);
		}
		level = n;
		warpPending = false;
		deathTicks = 0;
		clearWorld();
		Actor.clearSlots();
		Vector records = new Vector(), frames = new Vector(), steps = new Vector(), ids = new Vector(),
				seqs = new Vector();
		Vector ops = null;
		for (int i = 0; i < lines.length; i++) {
			String[] t = lines[i];
			String key = t[0];
			if (ops != null) {
				if (key.equals("end")) {
					int[][] list = new int[ops.size()][];
					ops.copyInto(list);
					seqs.addElement(list);
					ops = null;
				} else {
					ops.addElement(parseOp(t));
				}
			} else if (key.equals("map")) {
				mapWidth = parseNum(t[1]);
				mapHeight = parseNum(t[2]);
				map = new byte[mapWidth * mapHeight];
				for (int row = 0; row < mapHeight; row++) {
					String cells = lines[++i][0];
					for (int col = 0; col < mapWidth; col++) {
						char c = col < cells.length() ? cells.charAt(col) : '.';
						int type = c >= '0' && c <= '9' ? c - '0' : c == 'a' || c == 'b' ? c - 'a' + 10 : -1;
						map[row * mapWidth + col] = (byte) (type < 0 ? 255 : type << 1);
					}
				}
			} else if (key.equals("actor")) {
				records.addElement(toShorts(t));
			} else if (key.equals("frame")) {
				frames.addElement(toShorts(t));
			} else if (key.equals("step")) {
				steps.addElement(toShorts(t));
			} else if (key.equals("script")) {
				ids.addElement(new Integer(parseNum(t[1])));
				ops = new Vector();
			}
		}
		Actor.allocateFrames(frames.size());
		for (int i = 0; i < frames.size(); i++) {
			Actor.loadFrame(toLE16((short[]) frames.elementAt(i)), 0);
		}
		Actor.allocateSeqs(steps.size());
		for (int i = 0; i < steps.size(); i++) {
			Actor.loadSeq(toLE16((short[]) steps.elementAt(i)), 0);
		}
		Actor.remapSeqs();
		scripts = new int[seqs.size()][][];
		seqs.copyInto(scripts);
		scriptIds = new int[ids.size()];
		for (int i = 0; i < scriptIds.length; i++) {
			scriptIds[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		scriptDone = new boolean[scripts.length];
		buildActors(records);
		resetCamera();
	}

	/** The actors from the level's records: a Fighter for modes 0, 3 and 4, else an Actor. */
	private static void buildActors(Vector records) {
		int count = records.size();
		actors = new Actor[count];
		actorIds = new short[count];
		slotActors = new Actor[count];
		removing = new boolean[count];
		actorCount = count;
		player = null;
		Fighter.player = null;
		Fighter.opponent = null;
		int fighters = 0;
		for (int i = 0; i < count; i++) {
			short[] rec = (short[]) records.elementAt(i);
			int mode = Actor.readAttrOf(rec[0], 7);
			Actor a = mode == 0 || mode == 3 || mode == 4 ? new Fighter() : new Actor();
			a.slot = i;
			actors[i] = a;
			slotActors[i] = a;
			actorIds[i] = rec[4];
			a.loadFromRecord(rec, rec.length, 0);
			// The first draw slot; setAction moves it later
			a.actionSlot = allocSlot(1, a.action, a.slot);
			if (a.rootPart != null) {
				a.rootPart.kind = a.action;
				a.refreshFrame();
			}
			if (mode == 0 && player == null) {
				player = (Fighter) a;
				Fighter.player = player;
			}
		}
		// The player takes the first fighter slot
		if (player != null) {
			fighterSlots[fighters++] = player.slot;
		}
		for (int i = 0; i < count && fighters < 4; i++) {
			if (actors[i] instanceof Fighter && actors[i] != player) {
				fighterSlots[fighters++] = actors[i].slot;
			}
		}
		controlPending = player != null;
	}

	private static void clearWorld() {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i] != null) {
				pool[i].clear();
			}
			poolUsed[i] = false;
		}
		for (int i = 0; i < drawType.length; i++) {
			drawType[i] = 0;
		}
		for (int i = 0; i < paths.length; i++) {
			paths[i] = null;
		}
		for (int i = 0; i < 4; i++) {
			fighterSlots[i] = -1;
		}
		eventCount = 0;
		pendingCount = 0;
		scriptPc = 0;
		scriptSleep = 0;
		leader = null;
		Actor.grabber = null;
		worldFlags = 0;
		shakeTicks = 0;
		flashTicks = 0;
		pointsTicks = 0;
		signal = -1;
		cutsceneTimer = 0;
	}

	/**
	 * One update (24 a second): scripts, the player first and then every other actor, the
	 * sprite pool, draw delays, events, stat 4 and the camera.
	 */
	static void update() {
		if (player == null) {
			return;
		}
		// Bit 2 reports for one update a map change made the update before (bit 1)
		worldFlags = (worldFlags & 1) != 0 ? (worldFlags & ~1) | 2 : worldFlags & ~2;
		if (stats[4] > 0) {
			stats[4]--;
		}
		runScript();
		player.updateLogic();
		boolean first = controlPending;
		if (first) {
			// The player's first update sets it up with no control: keys drive it from now on
			controlPending = false;
			player.setInputSource(1);
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != player) {
				actors[i].updateLogic();
			}
		}
		// Actors whose teardown update ran leave now
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor a = actors[i];
			if (removing[a.slot]) {
				removeActor(i);
			}
		}
		if (first) {
			// Every actor has run its set-up: a saved game or the checkpoint goes back in
			GameCore.levelBegun();
		}
		for (int i = 0; i < pool.length; i++) {
			Sprite s = pool[i];
			if (poolUsed[i] && s.anim != null && s.seq >= 0) {
				s.tick();
			}
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].drawDelay > 0) {
				actors[i].drawDelay--;
			}
		}
		deliverEvents();
		if (shakeTicks > 0) {
			shakeTicks--;
		}
		if (flashTicks > 0) {
			flashTicks--;
		}
		if (pointsTicks > 0) {
			pointsTicks--;
		}
		moveCamera();
		if (warpPending) {
			startLevel((level + 1) % levelCount);
		} else if (player.isDead() && ++deathTicks > 72 || player.posY > (mapHeight << 4) + 288) {
			// The death action has played (or the player fell out of the map): the level starts
			// again from its checkpoint
			GameCore.restart = true;
			startLevel(level);
		}
	}

	/** Takes a (not the player) out of the level at once, as its removal does. */
	static void removeActor(Actor a) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == a && a != player) {
				removeActor(i);
				return;
			}
		}
	}

	private static void removeActor(int index) {
		Actor a = actors[index];
		int slot = a.slot;
		if (a.actionSlot >= 0) {
			freeSlot(slot, 1, a.actionSlot);
		}
		a.reset();
		removing[slot] = false;
		slotActors[slot] = null;
		for (int i = 0; i < 4; i++) {
			if (fighterSlots[i] == slot) {
				fighterSlots[i] = -1;
			}
		}
		if (Fighter.opponent == a) {
			Fighter.opponent = null;
		}
		actorCount--;
		System.arraycopy(actors, index + 1, actors, index, actorCount - index);
		System.arraycopy(actorIds, index + 1, actorIds, index, actorCount - index);
		actors[actorCount] = null;
	}

	// ---- Events

	/** Posts event bits for actor a, or for the actor with level id id when a is null. */
	static void queueAction(Actor a, int id, int bits) {
		if (a == null && (a = findActor(id, true)) == null) {
			return;
		}
		if (eventCount == eventActors.length) {
			Actor[] na = new Actor[eventCount * 2];
			int[] nb = new int[eventCount * 2];
			System.arraycopy(eventActors, 0, na, 0, eventCount);
			System.arraycopy(eventBits, 0, nb, 0, eventCount);
			eventActors = na;
			eventBits = nb;
		}
		eventActors[eventCount] = a;
		eventBits[eventCount++] = bits;
	}

	/** The second channel (landing, linked floors): delivered with the first. */
	static void queueEffect(Actor a, int id, int bits) {
		queueAction(a, id, bits);
	}

	/**
	 * Hands the queued events to their actors. Bit 4 shows the actor (a touched hidden floor, a
	 * landed loose floor's link). Bit 32 removes the actor: it enters its teardown state 1, runs
	 * one more update and is then reset. Bit 8 has it saved (writeSnapshot's flag 8: a dead guard,
	 * a shattered floor). Other bits are notices and change nothing here.
	 */
	static void deliverEvents() {
		int count = eventCount;
		eventCount = 0;
		for (int i = 0; i < count; i++) {
			Actor a = eventActors[i];
			eventActors[i] = null;
			a.flags |= eventBits[i] & 12;
			if ((eventBits[i] & 32) != 0 && a != player && a.slot >= 0 && slotActors[a.slot] == a) {
				a.state = 1;
				removing[a.slot] = true;
			}
		}
	}

	// ---- Script sequences

	private static int[] parseOp(String[] t) {
		int[] op = new int[t.length];
		op[0] = -1;
		for (int i = 0; i < OPS.length; i++) {
			if (OPS[i].equals(t[0])) {
				op[0] = i;
			}
		}
		if (op[0] < 0) {
			throw new RuntimeException("bad script op " + t[0]);
		}
		for (int i = 1; i < t.length; i++) {
			op[i] = parseNum(t[i]);
		}
		return op;
	}

	/** Index of the script sequence with that id, or -1. */
	static int findSeq(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Arms a sequence again, so that the next setTileFlag runs it. */
	static void lockSeq(int seq) {
		if (seq >= 0 && seq < scriptDone.length) {
			scriptDone[seq] = false;
		}
	}

	/** Starts sequence seq (once until it is armed again). */
	static void setTileFlag(int seq, boolean b) {
		if (seq < 0 || seq >= scripts.length || scriptDone[seq]) {
			return;
		}
		scriptDone[seq] = true;
		if (pendingCount == pending.length) {
			int[] p = new int[pendingCount * 2];
			System.arraycopy(pending, 0, p, 0, pendingCount);
			pending = p;
		}
		pending[pendingCount++] = seq;
	}

	/** True while a script sequence runs. */
	static boolean hasPending() {
		return pendingCount > 0;
	}

	/** Runs the current sequence's ops until one waits or the sequence ends. */
	static void runScript() {
		while (pendingCount > 0) {
			if (scriptSleep > 0) {
				scriptSleep--;
				return;
			}
			int[][] ops = scripts[pending[0]];
			if (scriptPc >= ops.length) {
				pendingCount--;
				System.arraycopy(pending, 1, pending, 0, pendingCount);
				scriptPc = 0;
				continue;
			}
			int[] op = ops[scriptPc];
			if (!runOp(op)) {
				return;
			}
			scriptPc++;
			if (op[0] == 16) {
				return;
			}
		}
	}

	/** One script op; false while it waits. */
	private static boolean runOp(int[] op) {
		Actor a = op[0] != 7 && op[0] != 16 ? findActor(op[1], true) : null;
		Fighter f = a instanceof Fighter ? (Fighter) a : null;
		switch (op[0]) {
		case 0:
			if (a != null) {
				Actor.activate(op[1]);
			}
			break;
		case 1:
			Actor.startRunById(op[1]);
			break;
		case 2:
			Actor.startRetreatById(op[1]);
			break;
		case 3:
			Actor.triggerById(op[1]);
			break;
		case 4:
			Actor.wakeAt(op[1]);
			break;
		case 5:
			Actor.setWaitById(op[1], op[2]);
			break;
		case 6:
			if (a != null) {
				a.promoteState();
			}
			break;
		case 7:
			Fighter.teleportPlayer(op[1], op[2]);
			break;
		case 16:
			scriptSleep = op[1];
			break;
		case 17:
			return f == null || f.isIdle();
		default:
			if (f == null) {
				break;
			}
			switch (op[0]) {
			case 8:
				leader = f;
				f.setInputSource(2);
				break;
			case 9:
				f.setInputSource(op[2]);
				break;
			case 10:
				f.enqueueAction(op[2]);
				break;
			case 11:
				f.setApproachX(op[2]);
				break;
			case 12:
				f.setStrikeMode(op[2]);
				break;
			case 13:
				f.handleTrigger(op[2], op[3], op[4], op[5]);
				break;
			case 14:
				f.addLock(op[2]);
				break;
			default:
				f.clearLock(op[2]);
				break;
			}
		}
		return true;
	}

	/** A command handleTrigger picked by facing: the fighter's next input. */
	static void queueCommand(Fighter f, int command) {
		f.enqueueAction(command);
	}

	// ---- Tile map

	/** Tile type at tile coordinates; a marker gives its value, outside the map -1. */
	static int tileAt(int col, int row) {
		int raw = tileValueAt(col, row);
		if (raw == 255) {
			return -1;
		}
		return (raw & 1) != 0 ? Actor.slotValue(raw, 0) : raw >> 1;
	}

	/** Raw cell: type << 1, 1 | marker << 1, or 255 for empty and outside the map. */
	static int tileValueAt(int col, int row) {
		if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
			return 255;
		}
		return map[row * mapWidth + col] & 0xFF;
	}

	static void setTileAt(int col, int row, int raw) {
		if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
			map[row * mapWidth + col] = (byte) raw;
		}
	}

	/**
	 * An impact on a tile row (1 landing, 2 head bump): the loose floors on that row near the
	 * player get the flag.
	 */
	static void markTile(int row, int kind) {
		int from = player != null ? player.posX / 16 - 15 : 0;
		for (int col = from < 0 ? 0 : from; col < mapWidth && col <= from + 30; col++) {
			int raw = tileValueAt(col, row);
			if ((raw & 1) != 0 && raw != 255) {
				Actor owner = findActorBySlot(Actor.slotValue(raw, 1));
				if (owner != null && owner.mode == 8) {
					owner.addFlag(kind);
				}
			}
		}
	}

	/**
	 * True when no wall tile (mask) stands at body height, the row above row, between the two
	 * columns; with variant false the floor row must also hold floor all the way.
	 */
	static boolean hasClearLine(int fromCol, int toCol, int row, int mask, boolean variant) {
		int step = fromCol <= toCol ? 1 : -1;
		for (int col = fromCol; col != toCol;) {
			col += step;
			if (col == toCol) {
				break;
			}
			if ((1 << tileAt(col, row - 1) & mask) != 0) {
				return false;
			}
			if (!variant && (1 << tileAt(col, row) & 0xF1D) == 0) {
				return false;
			}
		}
		return true;
	}

	/** Room column and row of a point: rooms are the 240 by 288 view. */
	static int columnOf(int x) {
		return x / 240;
	}

	static int rowOf(int y) {
		return y / 288;
	}

	/** Origin of the 48 by 96 grid: the map is aligned at 0. */
	static int getMainBaseX(int x) {
		return 0;
	}

	static int getMainBaseY(int y) {
		return 0;
	}

	/** The room (l,t,r,b) holding x,y, inside the map. */
	static short[] getSurfaceBox(int x, int y) {
		surfaceBox[0] = (short) (columnOf(x) * 240);
		surfaceBox[1] = (short) (rowOf(y) * 288);
		surfaceBox[2] = (short) Math.min(surfaceBox[0] + 240, mapWidth * 16);
		surfaceBox[3] = (short) Math.min(surfaceBox[1] + 288, mapHeight * 16);
		return surfaceBox;
	}

	/** Final actor flags from the record's variant and flags: the record's flags stand. */
	static int calcFlags(int variant, int flags) {
		return flags;
	}

	// ---- Actors

	/** The actor with that level id (record field 4), or null. */
	static Actor findActor(int id, boolean live) {
		for (int i = 0; i < actorCount; i++) {
			if (actorIds[i] == id) {
				return actors[i];
			}
		}
		return null;
	}

	/** The actor of record kind nearest to from, or null. */
	static Actor findActor(Actor from, int kind) {
		Actor best = null;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < actorCount; i++) {
			Actor a = actors[i];
			if (a.kind == kind && a != from) {
				int d = Math.abs(a.posX - from.posX) + Math.abs(a.posY - from.posY);
				if (d < bestDist) {
					bestDist = d;
					best = a;
				}
			}
		}
		return best;
	}

	static Actor findActorBySlot(int slot) {
		return slot >= 0 && slot < slotActors.length ? slotActors[slot] : null;
	}

	/** Slot of the actor with that level id, or -1. */
	static int findActorSlot(int id) {
		Actor a = findActor(id, true);
		return a != null ? a.slot : -1;
	}

	/**
	 * Wakes the actor in that slot: a fighter takes AI control and shows, a gate is enabled, a
	 * path actor starts once on screen, a loose floor drops.
	 */
	static void setSlotActive(int slot, boolean on) {
		Actor a = findActorBySlot(slot);
		if (a == null) {
			return;
		}
		if (a instanceof Fighter) {
			((Fighter) a).setInputSource(on ? 3 : 0);
			a.flags |= on ? 6 : 0;
		} else if (a.mode == 5) {
			a.setActive(on);
		} else if (a.mode == 2 && on) {
			a.state = 19;
		} else if (a.mode == 8 && on) {
			a.promoteState();
		}
	}

	// ---- Stats

	static int getStat(int i) {
		return stats[i];
	}

	/** Sets a stat; health (1) stays within the maximum (2). */
	static void setStat(int i, int v) {
		if (i == 1 && v > stats[2]) {
			v = stats[2];
		}
		stats[i] = v;
	}

	/** Game events (48: the 25-collectibles rollover): nothing reads them. */
	static void markEvent(int e) {
	}

	/** Unlocks are kept in memory for the session: nothing more to refresh. */
	static void refreshUnlocks() {
	}

	/** Pickups counted in earlier saved slots: none are kept. */
	static int sumSlots(int index, int slot) {
		return 0;
	}

	static int sumFlags(int flag, int slot) {
		return 0;
	}

	// ---- Input (the key word GameCore latches once an update)

	static boolean isHeld(int mask) {
		return (GameCore.keysHeld & mask) != 0;
	}

	static boolean wasPressed(int mask) {
		return (GameCore.keysPressed & mask) != 0;
	}

	static boolean wasReleased(int mask) {
		return (GameCore.keysReleased & mask) != 0;
	}

	static void resetHold() {
		GameCore.resetKeys();
	}

	static boolean isPaused() {
		return GameCore.paused;
	}

	// ---- Camera

	/** Keeps the 240 by 288 view centred on the player, inside the map. */
	static void moveCamera() {
		if (player == null) {
			return;
		}
		GameCore.cameraX = centre(player.posX, 120, mapWidth * 16);
		GameCore.cameraY = centre(player.posY - 48, 144, mapHeight * 16);
		// Actor.moveBy keeps a player in combat inside the view: the room, where its opponent engages it
		System.arraycopy(getSurfaceBox(player.posX, player.posY), 0, viewBox, 0, 4);
	}

	private static int centre(int v, int half, int size) {
		return size <= half * 2 ? size / 2 : GameCore.clamp(v, half, size - half);
	}

	static void resetCamera() {
		moveCamera();
	}

	/** The view centre draw() uses, shaken while shakeScreen runs. */
	static int getViewX() {
		return GameCore.cameraX + ((shakeTicks & 2) != 0 ? 2 : 0);
	}

	static int getViewY() {
		return GameCore.cameraY + ((shakeTicks & 1) != 0 ? 2 : 0);
	}

	static void shakeScreen(int n) {
		shakeTicks = n * 8;
	}

	/** A red flash of alpha a over the view for c * d updates (hurt, death). */
	static void startEffect(int a, int b, int c, int d) {
		flashAlpha = a;
		flashTicks = c * d;
	}

	// ---- Animations and boxes

	/** Cached animation; kinds 0 and 22 pack 28 << 16 above their index. */
	static Animation getAnimation(int idx) {
		idx &= 0xFFFF;
		if (idx >= animations.length) {
			return Animation.load(idx);
		}
		if (!animLoaded[idx]) {
			animLoaded[idx] = true;
			animations[idx] = Animation.load(idx);
		}
		return animations[idx];
	}

	/** frameBox = x, y, w, h of a frame relative to the origin (frame < 0: the whole sequence). */
	static void getFrameBox(Animation a, int seq, int frame) {
		if (a == null || seq < 0) {
			frameBox[0] = frameBox[1] = frameBox[2] = frameBox[3] = 0;
			if (a != null) {
				unionBox(a);
			}
			return;
		}
		a.computeBounds(bounds, seq, frame, 0, 0, 0);
		frameBox[0] = bounds[0];
		frameBox[1] = bounds[1];
		frameBox[2] = bounds[2] - bounds[0];
		frameBox[3] = bounds[3] - bounds[1];
	}

	/** frameBox over every sequence of a (seq -1). */
	private static void unionBox(Animation a) {
		int l = 0, t = 0, r = 0, b = 0;
		boolean any = false;
		for (int seq = 0; seq < 256; seq++) {
			if (a.frameCount(seq) <= 0) {
				continue;
			}
			a.computeBounds(bounds, seq, -1, 0, 0, 0);
			if (!any || bounds[0] < l) {
				l = bounds[0];
			}
			if (!any || bounds[1] < t) {
				t = bounds[1];
			}
			if (!any || bounds[2] > r) {
				r = bounds[2];
			}
			if (!any || bounds[3] > b) {
				b = bounds[3];
			}
			any = true;
		}
		frameBox[0] = l;
		frameBox[1] = t;
		frameBox[2] = r - l;
		frameBox[3] = b - t;
	}

	/** frameBox of a whole sequence; only its size is read. */
	static void getSpriteBox(Animation a, int seq) {
		getFrameBox(a, seq, -1);
	}

	/** An actor's box (l,t,r,b) reported for drawing: nothing reads the reported boxes. */
	static void drawBox(short[] box) {
	}

	// ---- Paths

	/** Registers a path object at p[0], p[1]; returns its handle. */
	static int registerPath(int[] p, int n) {
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] == null) {
				paths[i] = new int[] {p[0], p[1]};
				return i;
			}
		}
		int[][] grown = new int[paths.length * 2][];
		System.arraycopy(paths, 0, grown, 0, paths.length);
		paths = grown;
		return registerPath(p, n);
	}

	static void setPathPos(int h, int x, int y) {
		if (h >= 0 && h < paths.length && paths[h] != null) {
			paths[h][0] = x;
			paths[h][1] = y;
		}
	}

	/** Absolute box (l,t,r,b) of the path object: its point. */
	static void getPathBox(int h, int[] box) {
		int[] p = paths[h];
		box[0] = box[2] = p[0];
		box[1] = box[3] = p[1];
	}

	static void releasePath(int h, boolean b) {
		if (h >= 0 && h < paths.length) {
			paths[h] = null;
		}
	}

	// ---- Sprite pool and draw list

	/** A cleared pooled sprite; its id is its pool index, also preset as textOffsetX. */
	static Sprite newSprite() {
		int i = 0;
		while (i < pool.length && poolUsed[i]) {
			i++;
		}
		if (i == pool.length) {
			Sprite[] p = new Sprite[pool.length + 32];
			boolean[] u = new boolean[p.length];
			System.arraycopy(pool, 0, p, 0, pool.length);
			System.arraycopy(poolUsed, 0, u, 0, pool.length);
			pool = p;
			poolUsed = u;
		}
		if (pool[i] == null) {
			pool[i] = new Sprite();
		}
		Sprite s = pool[i];
		s.clear();
		s.id = i;
		s.slot = -1;
		s.kind = 0;
		s.textOffsetX = i;
		poolUsed[i] = true;
		return s;
	}

	/** Returns sprite id to the pool with its draw entries; again does nothing. */
	static void releaseSlot(int id) {
		if (id < 0 || id >= pool.length || !poolUsed[id]) {
			return;
		}
		poolUsed[id] = false;
		for (int i = 0; i < drawType.length; i++) {
			if (drawType[i] == 2 && drawOwner[i] == id) {
				drawType[i] = 0;
			}
		}
		pool[id].slot = -1;
		pool[id].clear();
	}

	/** A draw entry: type 1 an actor's slot, type 2 a pooled sprite's id, on a layer. */
	static int allocSlot(int type, int layer, int owner) {
		int i = 0;
		while (i < drawType.length && drawType[i] != 0) {
			i++;
		}
		if (i == drawType.length) {
			int n = drawType.length + 32;
			int[] t = new int[n], l = new int[n], o = new int[n];
			System.arraycopy(drawType, 0, t, 0, i);
			System.arraycopy(drawLayer, 0, l, 0, i);
			System.arraycopy(drawOwner, 0, o, 0, i);
			drawType = t;
			drawLayer = l;
			drawOwner = o;
			drawOrder = new int[n];
		}
		drawType[i] = type;
		drawLayer[i] = layer;
		drawOwner[i] = owner;
		return i;
	}

	/** Frees draw entry slot when it still belongs to owner and type. */
	static void freeSlot(int owner, int type, int slot) {
		if (slot >= 0 && slot < drawType.length && drawType[slot] == type && drawOwner[slot] == owner) {
			drawType[slot] = 0;
		}
	}

	// ---- Effects

	/** A pooled sprite playing effect sequence fx at world x,y on layer; released at its end. */
	static Sprite spawnEffect(int fx, int x, int y, int layer, boolean flip) {
		Sprite s = newSprite();
		s.anim = getAnimation(EFFECT_ANIM);
		s.setSeq(fx);
		s.setPos(x, y);
		s.kind = layer;
		s.addFlag(0x1000 | 16 | 3);
		if (flip) {
			s.drawFlags |= 1;
		}
		s.slot = allocSlot(2, layer, s.id);
		return s;
	}

	/** Effect what at world x,y (the potion's end). */
	static void spawnAt(int x, int what, int y) {
		spawnEffect(what, x, y, 15, false);
	}

	/** Effect fx at screen x,y above everything (the 25-collectibles notice). */
	static void spawnPickup(int fx, int x, int y) {
		spawnEffect(fx, x, y, 20, false).clearFlags(3);
	}

	/** The warp zone: the next level after this update, the first after the last. */
	static void triggerWarp() {
		warpPending = true;
	}

	/** Points awarded: shown in the top bar for two seconds. */
	static void showPoints(int value, int a, int b) {
		points = value;
		pointsTicks = 48;
	}

	/** Key hint: 8192 while the player stands at a grabbable item, -1 none. */
	static void sendSignal(int s) {
		signal = s;
	}

	/** The player's lit frame for drawSprite and drawRawSprite. */
	static void applyLight(Sprite s, int radius) {
		lightSprite = s;
		lightRadius = radius;
	}

	/** The lit frame's shadow at screen x,y: a translucent dark box, darker near the light. */
	static void drawSprite(Graphics g, int x, int y) {
		Sprite s = lightSprite;
		if (s == null || s.anim == null || s.seq < 0) {
			return;
		}
		getFrameBox(s.anim, s.seq, s.frame);
		GameCore.fillRect(g, x + frameBox[0], y + frameBox[1], frameBox[2], frameBox[3], 0, 40 + lightRadius);
	}

	/** The lit frame unshaded at screen x,y. */
	static void drawRawSprite(Graphics g, int x, int y) {
		Sprite s = lightSprite;
		if (s != null && s.anim != null && s.seq >= 0) {
			s.anim.drawFrame(g, s.seq, s.frame, x, y, s.drawFlags);
		}
	}

	// ---- Drawing

	/** The world, the actors and pooled parts in layer order, and the 16-px top bar. */
	static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (player == null) {
			return;
		}
		GameCore.clipToView(g, false);
		int left = getViewX() - 120, top = getViewY() - 144;
		for (int row = top / 16; row <= (top + 288) / 16; row++) {
			for (int col = left / 16; col <= (left + 240) / 16; col++) {
				// A cell claimed by an actor that is not shown (the hidden floor) stays empty
				int raw = tileValueAt(col, row);
				Actor owner = raw != 255 && (raw & 1) != 0 ? findActorBySlot(Actor.slotValue(raw, 1)) : null;
				int type = owner != null && (owner.flags & 4) == 0 ? -1 : tileAt(col, row);
				if (type >= 0 && type < TILE_RGB.length) {
					g.setColor(TILE_RGB[type]);
					g.fillRect(col * 16 - left, row * 16 - top + 16, 16, 16);
				}
			}
		}
		int n = 0;
		for (int i = 0; i < drawType.length; i++) {
			if (drawType[i] == 0) {
				continue;
			}
			int j = n++;
			while (j > 0 && drawLayer[drawOrder[j - 1]] > drawLayer[i]) {
				drawOrder[j] = drawOrder[j - 1];
				j--;
			}
			drawOrder[j] = i;
		}
		for (int k = 0; k < n; k++) {
			int i = drawOrder[k];
			GameCore.clipToView(g, false);
			if (drawType[i] == 1) {
				Actor a = findActorBySlot(drawOwner[i]);
				if (a != null) {
					a.draw();
				}
			} else if (drawType[i] == 2 && poolUsed[drawOwner[i]]) {
				pool[drawOwner[i]].paintAt(false);
			}
		}
		GameCore.clipToView(g, false);
		if (flashTicks > 0) {
			GameCore.fillRect(g, 0, 16, 240, 288, 0xFF0000, flashAlpha);
		}
		paintBar(g);
	}

	/** Top bar: the player's health of its maximum, the opponent's health, awarded points. */
	static void paintBar(Graphics g) {
		g.setClip(0, 0, 240, 16);
		g.setColor(0);
		g.fillRect(0, 0, 240, 16);
		for (int i = 0; i < stats[2]; i++) {
			g.setColor(0xC00000);
			if (i < stats[1]) {
				g.fillRect(2 + i * 8, 4, 6, 8);
			} else {
				g.drawRect(2 + i * 8, 4, 5, 7);
			}
		}
		Fighter o = Fighter.opponent;
		if (o != null && o != player) {
			g.setColor(0x2060E0);
			for (int i = 0; i < o.getHealth(); i++) {
				g.fillRect(232 - i * 8, 4, 6, 8);
			}
		}
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (pointsTicks > 0) {
			g.drawString("+" + points, 120, 1, Graphics.TOP | Graphics.HCENTER);
		} else if (signal != -1) {
			g.drawString("5", 120, 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// ---- Sound: no sound files, a short tone per id

	static void playSfx(int id) {
		tone(60 + id, 80);
	}

	static void playSound(int id) {
		tone(72 + id, 200);
	}

	private static void tone(int note, int ms) {
		if (mute) {
			return;
		}
		try {
			Manager.playTone(note, ms, 60);
		} catch (Throwable e) {
			// no sound on this handset
		}
	}

	// ---- Numbers

	/** Uniform in 0..n-1. */
	static int randomInt(int n) {
		return (random.nextInt() >>> 1) % n;
	}

	/** Integer square root. */
	static int sqrtFixed(int v) {
		int r = (int) Math.sqrt(v);
		while (r * r > v) {
			r--;
		}
		while ((r + 1) * (r + 1) <= v) {
			r++;
		}
		return r;
	}

	/** v wrapped into lo..hi (hi + 1 gives lo). */
	static int wrapIndex(int v, int lo, int hi) {
		return v > hi ? lo + (v - hi - 1) : v < lo ? hi - (lo - v - 1) : v;
	}

	// ---- Resources

	/** Fighter asset i: the integers of /fighter/<i>.txt as little-endian 16-bit values. */
	static byte[] readAsset(int i) {
		String[][] lines = readLines("/fighter/" + i + ".txt");
		if (lines == null) {
			throw new RuntimeException("no fighter asset " + i);
		}
		Vector v = new Vector();
		for (int l = 0; l < lines.length; l++) {
			for (int t = 0; t < lines[l].length; t++) {
				v.addElement(lines[l][t]);
			}
		}
		short[] values = new short[v.size()];
		for (int k = 0; k < values.length; k++) {
			values[k] = (short) parseNum((String) v.elementAt(k));
		}
		return toLE16(values);
	}

	static byte[] toLE16(short[] values) {
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			b[i * 2] = (byte) values[i];
			b[i * 2 + 1] = (byte) (values[i] >> 8);
		}
		return b;
	}

	/** The numbers after a line's keyword. */
	private static short[] toShorts(String[] t) {
		short[] v = new short[t.length - 1];
		for (int i = 1; i < t.length; i++) {
			v[i - 1] = (short) parseNum(t[i]);
		}
		return v;
	}

	/** Decimal or 0x-hex, maybe negative. */
	static int parseNum(String s) {
		boolean neg = s.startsWith("-");
		String d = neg ? s.substring(1) : s;
		int v = d.startsWith("0x") || d.startsWith("0X") ? (int) Long.parseLong(d.substring(2), 16)
				: Integer.parseInt(d);
		return neg ? -v : v;
	}

	/**
	 * A text resource as lines of tokens: # starts a comment, blank lines are dropped. Null when
	 * there is no such resource.
	 */
	static String[][] readLines(String name) {
		InputStream in = Game.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (Exception e) {
			return null;
		}
		String text = new String(out.toByteArray());
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash);
			}
			Vector tokens = new Vector();
			int i = 0;
			while (i < line.length()) {
				while (i < line.length() && line.charAt(i) <= ' ') {
					i++;
				}
				int j = i;
				while (j < line.length() && line.charAt(j) > ' ') {
					j++;
				}
				if (j > i) {
					tokens.addElement(line.substring(i, j));
				}
				i = j;
			}
			if (tokens.size() > 0) {
				String[] t = new String[tokens.size()];
				tokens.copyInto(t);
				lines.addElement(t);
			}
		}
		String[][] result = new String[lines.size()][];
		lines.copyInto(result);
		return result;
	}
}
