/*
 * Runs the level's non-fighter world objects: each actor is set up from a level record by
 * loadFromRecord and then driven once per update by updateLogic, which switches on mode to a
 * per-mode state machine. isBusy handles the shared states: 3 and 4 idle, 5 waits for an animation
 * and 8 and 9 follow a path. Motion is kept in 8-bit fixed point: applyPhysics adds acceleration,
 * resolveMovement sweeps the box against tiles and other actors into the static pushX, pushY and
 * hitFlags, and moveBy applies the result. claimTiles writes marker values into map tiles that
 * point into the static tileMarkers table, and releaseTiles restores them. The static frame and
 * sequence tables are filled from little-endian bytes, and remapSeqs must run after loading before
 * any path uses them. Many statics are shared scratch between calls, so their results must be read
 * right after the call that fills them.
 */
package unnamed;

/**
 * Fighter is a subclass, since non-neutral actors are cast to Fighter and fighters are read
 * through Actor fields such as box and posX.
 */
public class Actor {
	/** Parts drawn for this actor */
	protected Sprite[] parts;
	/** Number of parts drawn for this actor */
	protected int partCount;
	/**
	 * The root part is the first part drawn for the actor.
	 * User-facing position data for the actor is defined by this part.
	 */
	protected Sprite rootPart;
	protected static short[] tempBox;
	/** Slot that identifies this actor */
	public int slot;
	/** The actor is only drawn once this reaches zero */
	public int drawDelay = 3;
	/** Position in the x axis */
	public int posX;
	/** Position in the y axis */
	public int posY;
	/** Field of detection */
	public short[] box;
	/** Box of the current frame, used for drawing and hit checks */
	public short[] renderBox;
	/** Motion values in 8-bit fixed point */
	public int[] motion;
	/**
	 * Bit set built from the record, the kind's attribute 10 and Game.calcFlags. Bits the code
	 * reads include 4 (draw gate), 0x10 (flipped placement), 0x100, 0x400 (already screen
	 * coordinates), 0x8000 (inactive), 0x20000 (render box from frame), 0x200000 (tiles claimed),
	 * 0x400000 (needs motion) and 0x4000000 / 0x8000000 (clamping in moveBy).
	 */
	public int flags;
	/**
	 * Whether the player point was inside the mode-14 zone on the previous update; entry and exit
	 * edges are found by comparing it with the current test.
	 */
	private boolean playerInside;
	/**
	 * Copied from the record. resolveMovement compares it with lastHitVariant, so an actor that
	 * blocked vertically does not also block horizontally in the same scan.
	 */
	public int variant;
	/**
	 * Row of the attribute table used by readAttr, and the key for many kind-specific branches; it
	 * must be a valid index into kindOffsets.
	 */
	public int kind;
	/** Behaviour mode, selects the update logic */
	public int mode;
	/**
	 * Index of the current path step while following a path. setTarget reuses it as a role (0 or
	 * 1), which startRun and startRetreat test before calling resetTimer on the target.
	 */
	private int pathIndex;
	/** Current action value for this actor */
	public int action;
	/**
	 * Slot from Game.allocSlot for the current action, or -1 when there is none; updatePartSlots
	 * frees or allocates part slots to match.
	 */
	public int actionSlot;
	/** Extra data from the actor's record */
	private short[] extra;
	/**
	 * State machine value. 0 is the first update and does setup, 1 is teardown and releases
	 * claimed tiles, and 3, 4, 5, 8 and 9 are run by isBusy before the mode code.
	 */
	public int state;
	/** The state entered once the current animation has finished */
	private int nextState;
	/** General timer (mostly used by update functions) */
	public int timer;
	/**
	 * Per-mode scratch: the path handle in mode 2, the step period in mode 5, the facing (0, 1 or
	 * -1 for undecided) in mode 8, the away count in mode 12 and the key mask in mode 14.
	 */
	protected int counter;
	/**
	 * Bit 1 records that widenBox pushed the left edge out by 8 and bit 2 the right edge, so
	 * restoreBox can undo exactly what was added.
	 */
	private int widenFlags;
	/**
	 * One-shot signals set by addFlag, for example through sendActionToSlot. consumeFlag reads and
	 * clears them, and maskActionFlags drops all but 0x10000 at the end of every updateLogic.
	 */
	private int actionFlags;
	/** Used in general physics calculations */
	protected static int pushX;
	/** Used in general physics calculations */
	protected static int pushY;
	/**
	 * Copy of box taken by overlapsBox and resolveMovement. Other actors' scanBox is read for gap
	 * sums, so it holds their box as of their last copy.
	 */
	private short[] scanBox;
	static short[] scratchBox;
	/**
	 * Bits read by resolveMovement and findOverlap: 0x1000000 enables the sweep, 2 walls, 4
	 * floors, 1 the downward probe, 0x20 dropping an unblocked probe, 0x100 the player, 0x200
	 * other actors, 0x100000 checking actors while still, and 0x10 makes this actor findable by
	 * others.
	 */
	protected int collisionFlags;
	/** Result of the last collision check */
	protected static int hitFlags;
	/**
	 * Variant of the actor that last clipped the vertical edge in the current actor scan, or -1
	 * when none did.
	 */
	private static int lastHitVariant;
	/** The actor targeted by this actor's actions */
	protected Actor target;
	/**
	 * Swept box after the tile and actor scans; its leading edges are compared with startBounds to
	 * get the allowed shift.
	 */
	private static int[] movedBounds;
	/**
	 * Box before the sweep, copied from scanBox.
	 */
	private static int[] startBounds;
	/** Position search destination (used in collision checks) */
	private static short[] checkBox;
	/** Area that actors may be kept inside of */
	public static short[] areaBox;
	/**
	 * True for plain actors. When false the actor is treated as a Fighter by readSnapshot, is
	 * clamped to the surface box in moveBy and can be damaged in mode 8.
	 */
	protected boolean neutral;
	/**
	 * Cursor into Game.actors kept between findOverlap calls, so a call without reset continues
	 * after the actor returned last.
	 */
	private static int searchIndex;
	/**
	 * Indexed by box edge: 1 for left and top, 0 for right and bottom. Adding it to a tile index
	 * before the shift by 4 gives the tile border that faces the mover.
	 */
	private static final short[] lowEdge = {1, 1, 0, 0};
	/** Tile values replaced by actors, three entries per marker */
	private static short[] tileMarkers;
	/**
	 * Each slot holds its own index n (entries at n * 3), or -1 (read as 255) when free.
	 * A tile refers to slot n with the value 1 | n << 1.
	 */
	private static byte[] tileMarkerSlots;
	/**
	 * Number of markers in use; raised by claimTiles, lowered by releaseTiles and zeroed by
	 * clearSlots and allocateBuffers.
	 */
	private static int tileMarkerCount;
	/**
	 * Mode 12 sets it on the first fighter hit; it switches setAnim and releaseBall to the
	 * alternate sequences.
	 */
	private boolean armed;
	/**
	 * The mode-15 actor that currently grips a fighter. updateGear sets it, and it is cleared when
	 * the grip ends or by acceptItem.
	 */
	public static Actor grabber = null;
	/**
	 * Five shorts per frame: entry 0 is the id that findFrame matches, and entries 1 to 4 are what
	 * copyFrame puts into loadedFrame.
	 */
	private static short[] frameTable = null;
	private static int frameCount;
	public static short[] loadedFrame = new short[4];
	/**
	 * Six shorts per step: [0] id, [1] x, [2] y, [3] next step (an id until remapSeqs turns it
	 * into an index, negative ends the path), [4] pause type and [5] pause length.
	 */
	private static short[] sequences = null;
	private static int sequenceCount;
	/**
	 * Scratch holding one step copied by loadSeqState; every load overwrites it, so values must be
	 * read before the next load.
	 */
	private static int[] curSequence = new int[6];
	/**
	 * Path run settings read by startSeqStep and isBusy: [0] acceleration, [1] speed limit, [2]
	 * moving sequence, [3] pause sequence, [4] sequence at the end and [5] state at the end. It is
	 * dropped when the path ends.
	 */
	private short[] pendingParams;
	/**
	 * There are twelve attributes per kind, read through readAttr: [0] part count, [1] snapshot
	 * format, [2] snap bits, [5] animation index, [6] direction, [7] mode, [8] width, [9] height,
	 * [10] flags and [11] action. kindOffsets[kind] is kind * 12.
	 */
	private static int[] actorData = {3, 0, 0, 120, 144, 1835008, 0, 0, 43, 44, 13770752, 14, 0, 0, 0, 120, 144, -1, -1, 14,
			-2, -2, 1048576, 0, 0, 0, 0, 120, 144, -1, -1, 14, -2, -2, 1048576, 0, 0, 0, 0, 120, 144, -1, -1, 10, 0, 0,
			0, 0, 3, 0, 2, 120, 144, 8, -1, 5, 34, 60, 1048576, 9, 2, 1, 3, 120, 144, 12, -1, 13, 48, 17, 1181696, 9, 2,
			1, 3, 120, 144, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 144, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3,
			120, 144, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 144, 17, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120,
			144, 17, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 144, 17, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 144,
			17, -1, 13, 48, 17, 1181696, 9, 2, 0, 3, 120, 144, 10, -1, 11, 48, 17, 1181696, 9, 1, 1, 3, 120, 144, 12,
			-1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 12, -1, 8, 48, 17, 5898240, 9, 2, 1, 3, 120, 144, 12, -1, 8,
			48, 17, 5898240, 9, 1, 0, 0, 120, 144, 14, -1, 1, -1, -1, 2048, 10, 1, 2, 0, 120, 144, 5, 0, 3, -1, -1,
			22159360, 13, 1, 2, 0, 120, 144, 5, 1, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 144, 5, 2, 3, -1, -1,
			22159360, 13, 1, 2, 0, 120, 144, 5, 3, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 144, 1835008, 1, 4, -1, -1,
			22159360, 13, 3, 0, 2, 120, 144, 16, -1, 5, 34, 60, 1048576, 9, 2, 0, 0, 120, 144, 2, -1, 2, -1, -1,
			4726784, 12, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17,
			5898240, 9, 2, 0, 6, 120, 144, 11, -1, 12, 12, 60, 1050624, 15, 2, 0, 3, 120, 144, 18, 1, 15, 72, 49,
			1058816, 18, 2, 0, 3, 120, 144, 18, 1, 15, 72, 49, 1058816, 18, 2, 0, 3, 120, 144, 18, 2, 15, 48, 49,
			1058816, 18, 2, 0, 3, 120, 144, 18, 0, 15, 72, 49, 1058816, 18, 2, 0, 3, 120, 144, 18, 0, 15, 72, 49,
			1058816, 18, 1, 1, 0, 120, 144, 6, -1, 3, -1, -1, 22159360, 13, 1, 0, 0, 120, 144, 19, -1, 1, -1, -1, 2048,
			4, 2, 1, 0, 120, 144, 9, -1, 7, -1, -1, 1048576, 9, 1, 1, 0, 120, 144, 7, -1, 3, -1, -1, 22159360, 13, 1, 0,
			0, 120, 144, 24, -1, 1, -1, -1, 0, 15, 2, 0, 3, 120, 144, 23, -1, 15, 48, 17, 1050624, 18, 2, 1, 3, 120,
			144, 17, -1, 8, 48, 17, 5898240, 9, 1, 0, 0, 120, 144, 25, -1, 16, -1, -1, 17827840, 4, 1, 0, 0, 120, 144,
			26, -1, 1, -1, -1, 2048, 13, 1, 0, 0, 120, 144, 27, -1, 1, -1, -1, 2048, 4, 1, 0, 0, 120, 144, 28, -1, 1,
			-1, -1, 2048, 13, 1, 0, 3, 120, 144, 13, -1, 9, 48, 17, 5898240, 9, 1, 0, 0, 120, 144, 29, 0, 6, -1, -1,
			2048, 10, 1, 0, 0, 120, 144, 29, 1, 6, -1, -1, 2048, 4, 3, 0, 0, 120, 144, 16, -1, 5, 12, 60, 1048576, 9, 1,
			1, 3, 120, 144, 12, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17, 5898240, 9, 1, 0, 3,
			120, 144, 30, -1, 15, 48, 17, 1050624, 18, 2, 0, 1, 120, 144, 10, -1, 11, 48, 17, 1050624, 9, 1, 1, 3, 120,
			144, 12, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17, 5898240, 9, 3, 0, 2, 120, 144, 16,
			-1, 5, 34, 60, 1048576, 9, 0, 0, 0, 120, 144, -1, -1, 14, -2, -2, 1048576, 0};
	/** Offset of each kind's attributes in actorData */
	private static int[] kindOffsets = {0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192, 204, 216,
			228, 240, 252, 264, 276, 288, 300, 312, 324, 336, 348, 360, 372, 384, 396, 408, 420, 432, 444, 456, 468,
			480, 492, 504, 516, 528, 540, 552, 564, 576, 588, 600, 612, 624, 636, 648, 660};

	/**
	 * Creates the shared scratch boxes. The marker arrays (90 markers of three shorts, 270 in all)
	 * are created only on the first call and kept afterwards, but the count is reset on every
	 * call.
	 */
	static void allocateBuffers() {
		tempBox = new short[4];
		scratchBox = new short[4];
		movedBounds = new int[4];
		startBounds = new int[4];
		checkBox = new short[4];
		areaBox = new short[4];
		if (tileMarkers == null) {
			tileMarkers = new short[270];
			tileMarkerSlots = new byte[90];
		}
		tileMarkerCount = 0;
	}

	/**
	 * Holds data for an actor.
	 */
	public Actor() {
		// Each actor owns its box and scanBox for life; reset only zeroes box. actionSlot -1 means
		// no action slot is held.
		this.box = new short[4];
		this.scanBox = new short[4];
		this.neutral = true;
		this.actionSlot = -1;
		this.widenFlags = 0;
	}

	private void updateBounds() {
		// Only the size from the sprite box is used, and setSize keeps the bottom in place.
		Game.getSpriteBox(rootPart.anim, rootPart.seq);
		setSize(Game.frameBox[2], Game.frameBox[3]);
	}

	/**
	 * Turns the frame box, which is relative to the position, into a world box. With pos (100,
	 * 200) and frame box (-8, -16, 16, 16) the box becomes 92, 184, 108, 200.
	 */
	private void setBoxFromFrame(Animation anim, int seq, int frame) {
		Game.getFrameBox(anim, seq, frame);
		box[0] = (short) (posX + Game.frameBox[0]);
		box[1] = (short) (posY + Game.frameBox[1]);
		box[2] = (short) (box[0] + Game.frameBox[2]);
		box[3] = (short) (box[1] + Game.frameBox[3]);
	}

	/**
	 * Sets the fields of the actor.
	 * @param record the array to extract data from
	 * @param length the number of values in the record
	 * @param offset the starting array index
	 */
	final void loadFromRecord(short[] record, int length, int offset) {
		// Record layout: [0] kind, [1] variant, [2] x, [3] y, [5] root sequence, [6] flags, then
		// extra data from [7]. kind is set first because every readAttr below depends on it.
		this.kind = record[offset];
		this.variant = record[offset + 1];
		this.flags = 0;
		// The short is masked so a record flag value with the top bit set does not sign-extend
		// into the high flag bits.
		this.flags |= record[offset + 6] & 0xffff;
		this.flags |= readAttr(10);
		this.flags = Game.calcFlags(this.variant, this.flags);
		// Kind 0 always gets bit 4, which draw needs, and bit 2, which makes it push back in other
		// actors' resolveMovement.
		if (this.kind == 0) {
			this.flags |= 2;
			this.flags |= 4;
		}
		this.mode = readAttr(7);
		// Allocate memory for motion
		if ((this.flags & 0x400000) != 0) {
			// An array left by an earlier load is kept rather than replaced; reset sets motion to
			// null, so a reused actor gets a new one.
			if (!hasMotion()) {
				this.motion = new int[10];
			}
		}
		// box is all zero after construction or reset, so this grows it around 0 with the bottom
		// at 0, and setPosition below moves it into place. Width 48 and height 17 give (-24, -17,
		// 24, 0), and after moving to (x, y) the box is (x-24, y-17, x+24, y).
		setSize(readAttr(8), readAttr(9));
		int x = record[offset + 2];
		int y = record[offset + 3];
		// Snap the position to the grid
		int snap = readAttr(2);
		if ((snap & 1) != 0) {
			x = snapX(x);
		} else if ((snap & 4) != 0) {
			x = snapX(x + 24) - 24;
		}
		if ((snap & 2) != 0) {
			y = alignY(y - 48);
		}
		// setPosition takes 8-bit fixed point, so whole pixels are shifted left by 8.
		setPosition(x << 8, y << 8);
		// The array is sized by attribute 0, but only the root part is made here; further parts
		// are added by the mode setup code, so the array must leave room for them.
		int count = readAttr(0);
		this.parts = new Sprite[count];
		if (count > 0) {
			addPart();
			rootPart.setSeq(record[offset + 5]);
		}
		this.action = readAttr(11);
		// Keep the extra data of the record
		int extraCount = length - 7;
		if (extraCount > 0) {
			this.extra = new short[extraCount];
			for (int i = 0; i < extraCount; i++) {
				this.extra[i] = record[offset + 7 + i];
			}
		}
		// Flag 0x1000000 makes the actor visible to other actors' findOverlap by setting
		// collisionFlags 0x10.
		if ((this.flags & 0x1000000) != 0) {
			this.collisionFlags |= 0x10;
		}
		this.state = 0;
	}

	/**
	 * Removes the actor's values and resets it to a clean state.
	 */
	final void reset() {
		// Each part's slot is released before its reference is dropped; slot becomes -1 until the
		// actor is assigned again.
		this.drawDelay = 3;
		this.collisionFlags = 0;
		this.posX = 0;
		this.posY = 0;
		this.box[3] = 0;
		this.box[2] = 0;
		this.box[1] = 0;
		this.box[0] = 0;
		this.renderBox = null;
		this.motion = null;
		this.flags = 0;
		this.extra = null;
		this.timer = 0;
		this.counter = 0;
		this.state = 0;
		this.nextState = 0;
		this.actionFlags = 0;
		this.slot = -1;
		this.actionSlot = -1;
		for (int i = 0; i < this.partCount; i++) {
			Game.releaseSlot(this.parts[i].id);
			this.parts[i] = null;
		}
		this.rootPart = null;
		this.parts = null;
		this.partCount = 0;
		this.playerInside = false;
		this.widenFlags = 0;
	}

	final void refreshFrame() {
		// A negative attribute 5 keeps the current animation. rootPart must exist here, so kinds
		// whose attribute 0 is 0 must not reach this with a valid animation index.
		int animIndex = readAttr(5);
		if (animIndex >= 0) {
			rootPart.anim = Game.getAnimation(animIndex);
		}
		// Only when the record and attributes gave no size is the box sized from the sprite box.
		if (getWidth() == -1 || getHeight() == -1) {
			updateBounds();
		}
	}

	public static int snapX(int x) {
		// The offset from the base is divided by 48 in 8-bit fixed point and truncated. With base
		// 0 and x 100: (100 << 8) / 48 = 533, 533 >> 8 = 2, and 2 * 48 + 24 = 120, the centre of
		// column 2.
		int base = Game.getMainBaseX(x);
		return ((x - base << 8) / 48 >> 8) * 48 + (base + 24);
	}

	public static int alignY(int y) {
		// Returns the line below the 96-pixel row holding y. With base 0 and y 100: (100 << 8) /
		// 96 = 266, 266 >> 8 = 1, and (1 + 1) * 96 = 192; loadFromRecord passes y - 48, so y 150
		// also gives 192.
		int base = Game.getMainBaseY(y);
		return (((y - base << 8) / 96 >> 8) + 1) * 96 + base;
	}

	final void setState(int state) {
		this.state = state;
	}

	final int readAttr(int index) {
		// index is one of the twelve attributes per kind; there is no bounds check beyond the
		// array's own.
		return actorData[kindOffsets[this.kind] + index];
	}

	static int readAttrOf(int kind, int index) {
		return actorData[kindOffsets[kind] + index];
	}

	final short getExtra(int index) {
		// extra is null when the record had no values past index 6, so every caller relies on the
		// kind's records carrying enough extra values.
		return this.extra[index];
	}

	/**
	 * Sets a value of the actor's extra data.
	 * @param index the index of the actor's custom data
	 * @param value the value to set
	 */
	private void setExtra(int index, int value) {
		this.extra[index] = (short) value;
	}

	/**
	 * Returns true if the actor has motion data.
	 */
	protected final boolean hasMotion() {
		if (this.motion != null) {
			return true;
		}
		return false;
	}

	/**
	 * Move the actor.
	 */
	/*
	 * [0x04] x position in fixed point
	 * [0x05] y position in fixed point
	 */
	public final void moveBy(int diffX, int diffY) {
		// diffX and diffY are in 8-bit fixed point. With motion the fraction builds up in
		// motion[4] and motion[5]: 384 added to 25600 gives 25984 and posX 101 from 100. Without
		// motion each call drops the fraction (384 >> 8 = 1, and -384 >> 8 = -2 because the shift
		// rounds down).
		int oldX = this.posX;
		int oldY = this.posY;
		if (hasMotion()) {
			this.motion[4] += diffX;
			this.motion[5] += diffY;
			this.posX = this.motion[4] >> 8;
			this.posY = this.motion[5] >> 8;
			// Clamping happens only for actors with motion. Flag 0x8000000 uses areaBox; flag
			// 0x4000000 uses the surface box for non-neutral actors other than the player and the
			// view box otherwise. The horizontal margin is half the width but at least 16, and
			// since posY is the bottom, y is kept between top + height and the bottom.
			if ((this.flags & 0x4000000) != 0 || (this.flags & 0x8000000) != 0) {
				int halfWidth = getWidth() >> 1;
				int marginX = halfWidth < 16 ? 16 : halfWidth;
				int height = getHeight();
				int clampX = this.posX;
				int clampY = this.posY;
				if ((this.flags & 0x8000000) != 0) {
					clampX = GameCore.clamp(this.posX, areaBox[0] + marginX, areaBox[2] - marginX);
					clampY = GameCore.clamp(this.posY, areaBox[1] + height, areaBox[3]);
				} else if ((this.flags & 0x4000000) != 0) {
					if (!this.neutral && this != Game.player) {
						short[] surfaceBox = Game.getSurfaceBox(this.posX, this.posY);
						clampX = GameCore.clamp(this.posX, surfaceBox[0] + marginX, surfaceBox[2] - marginX);
						clampY = GameCore.clamp(this.posY, surfaceBox[1] + height, surfaceBox[3]);
					} else {
						clampX = GameCore.clamp(this.posX, Game.viewBox[0] + marginX, Game.viewBox[2] - marginX);
						clampY = GameCore.clamp(this.posY, Game.viewBox[1] + height, Game.viewBox[3]);
					}
				}
				// The clamped pixel is written back to the fixed-point position, which drops the
				// fraction, so the next move starts from the clamped spot.
				if (clampX != this.posX) {
					this.posX = clampX;
					this.motion[4] = clampX << 8;
				}
				if (clampY != this.posY) {
					this.posY = clampY;
					this.motion[5] = clampY << 8;
				}
			}
		} else {
			this.posX += diffX >> 8;
			this.posY += diffY >> 8;
		}
		// The box is shifted by the whole-pixel change only, so it stays in step with posX and
		// posY however the fraction builds up.
		if (oldX != this.posX || oldY != this.posY) {
			int shiftX = this.posX - oldX;
			int shiftY = this.posY - oldY;
			this.box[0] += shiftX;
			this.box[1] += shiftY;
			this.box[2] += shiftX;
			this.box[3] += shiftY;
		}
	}

	/**
	 * Moves the actor to a position given in fixed point.
	 */
	protected final void setPosition(int x, int y) {
		// Moves to fixed-point 0 and then by the target, so the box shift and clamping both go
		// through moveBy. With motion[4] at 25600 and x 12800, the first call brings it to 0 and
		// the second to 12800, posX 50.
		moveBy(-(hasMotion() ? this.motion[4] : this.posX << 8), -(hasMotion() ? this.motion[5] : this.posY << 8));
		moveBy(x, y);
	}

	/**
	 * Sets the vertical speed limits.
	 */
	private void setLimitsY(int min, int max) {
		// These bound motion[3] when applyPhysics adds acceleration.
		this.motion[8] = min;
		this.motion[9] = max;
	}

	/**
	 * Returns an actor overlapping the given box, or null if none is found.
	 * @param reset true to restart the actor search
	 */
	private Actor findOverlap(boolean reset, short[] targetBox) {
		// The player is tested before the list on every call, reset or not, so resolveMovement
		// stops asking once it gets the player back. Other actors only count when they have
		// collisionFlags 0x10 and their refreshed box touches targetBox.
		if (reset) {
			searchIndex = 0;
		}
		// Check player
		if ((this.collisionFlags & 0x100) != 0 && ((Actor) Fighter.player).overlapsBox(targetBox)) {
			return Fighter.player;
		}
		// Check actors
		if ((this.collisionFlags & 0x200) != 0) {
			while (searchIndex < Game.actorCount) {
				Actor other = Game.actors[searchIndex];
				searchIndex++;
				if (other != null && other != this && (other.collisionFlags & 0x10) != 0 && other.overlapsBox(targetBox)) {
					return other;
				}
			}
		}
		return null;
	}

	private void copyBoundsTo(short[] target) {
		target[0] = this.box[0];
		target[1] = this.box[1];
		target[2] = this.box[2];
		target[3] = this.box[3];
	}

	/**
	 * Checks the motion against tiles and actors and stores the allowed push.
	 */
	protected final void resolveMovement() {
		// Without 0x1000000 the sweep is skipped, hitFlags is not cleared, and only the tail below
		// runs, copying motion for the axes that hitFlags leaves free.
		if ((this.collisionFlags & 0x1000000) != 0) {
			// The previous target survives only for a non-neutral actor while the player has anim
			// flag 134217728.
			if (this.neutral || !Game.player.hasAnimFlag(134217728)) {
				this.target = null;
			}
			pushX = 0;
			pushY = 0;
			copyBoundsTo(this.scanBox);
			hitFlags = 0;
			// A box of zero width or height is not swept, so pushX and pushY stay 0 unless the
			// tail copies the motion.
			if (this.scanBox[0] != this.scanBox[2] && this.scanBox[1] != this.scanBox[3]) {
				int velX = this.motion[2];
				int velY = this.motion[3];
				// A still actor with collisionFlags 1 probes 3072 downwards, which is 3072 >> 8 =
				// 12 pixels, and marks the probe with hitFlags 1 so it can be told apart from a
				// real fall.
				if (this.motion[3] == 0 && (this.collisionFlags & 1) != 0) {
					hitFlags |= 1;
					velY = 3072;
				}
				// Leading edges of the box in the direction of the movement
				int edgeX = velX >= 0 ? 2 : 0;
				int edgeY = velY >= 0 ? 3 : 1;
				// Distances are whole pixels, signed towards the leading edge; velX -640 gives
				// edgeX 0 and distX -2.
				int distX = Math.abs(velX) >> 8;
				int distY = Math.abs(velY) >> 8;
				if (edgeX == 0) {
					distX = -distX;
				}
				if (edgeY == 1) {
					distY = -distY;
				}
				// checkBox becomes the swept box: the start box with its leading edges pushed out
				// by the distances. The scans below pull those edges back where something blocks.
				System.arraycopy(this.scanBox, 0, checkBox, 0, 4);
				checkBox[edgeX] += distX;
				checkBox[edgeY] += distY;
				if ((this.collisionFlags & 6) != 0) {
					// Check the tiles
					short[] dest = checkBox;
					short[] from = this.scanBox;
					int result = 0;
					int tileResult;
					// If neither leading edge moves, no tile can be entered and the tile result is
					// 0.
					if (dest[edgeX] != from[edgeX] || dest[edgeY] != from[edgeY]) {
						// unitX and unitY are 1 for right and bottom edges, which are exclusive;
						// subtracting them turns the edge into the last covered pixel.
						int unitX = edgeX >> 1;
						int unitY = edgeY >> 1;
						int frontY = from[edgeY] - unitY;
						int backX = from[2 - edgeX] - 1 + unitX;
						int backY = from[4 - edgeY] - 1 + unitY;
						int destX = dest[edgeX] - unitX;
						int destY = dest[edgeY] - unitY;
						// Tiles are 16 pixels. Moving right from box x 32 to 48 with dest right
						// 52: backX is 32 (tile 2), destX 51 (tile 3), stepX 1 and stopX 4, so
						// columns 2 and 3 are scanned.
						int startTileX = backX / 16;
						int endTileX = destX / 16;
						int frontTileY = frontY / 16;
						int startTileY = backY / 16;
						int endTileY = destY / 16;
						// stepX and stepY come out as -1 or 1 from the edge index (0 or 2 for x, 1
						// or 3 for y).
						int stepX = edgeX - 1;
						int stepY = edgeY - 2;
						int stopX = endTileX + stepX;
						int stopY = endTileY + stepY;
						boolean hitWall = false;
						// Only a floor in the column holding posX sets the floor result 8; floors
						// in other columns still clip the edge.
						int ownTileX = this.posX / 16;
						for (int tileX = startTileX; tileX != stopX; tileX += stepX) {
							boolean pastFront = false;
							int tileY = startTileY;
							while (tileY != stopY) {
								if (!pastFront) {
									// pastFront turns true once the scan reaches the row after the
									// current front row, so floor tests apply only to rows the
									// leading y edge newly enters; rows the box already covers are
									// tested as walls.
									pastFront = tileY == frontTileY + stepY;
								}
								int tile = tileFlags(tileX, tileY);
								// With floor checks on, a tile with bit 8 in a newly entered row
								// is treated as a floor; every other tile is tested as a wall.
								if ((this.collisionFlags & 4) == 0 || !pastFront || (tile & 8) == 0) {
									// Walls
									if ((this.collisionFlags & 2) != 0 && (tile & 4) != 0 && ((tile & 0x6000000) == 0
											|| stepX == -1 && (tile & 0x2000000) != 0 || stepX == 1 && (tile & 0x4000000) != 0)
											&& ((tileX + 1 - lowEdge[edgeX] << 4) - from[edgeX]) * stepX > 0) {
										// Walls need collision flag 2. A tile with 0x2000000
										// blocks only leftward scans and one with 0x4000000 only
										// rightward ones; with neither bit it blocks both ways.
										// A tile wholly behind the leading edge does not block.
										result |= 4;
										// The leading x edge is pulled back to the tile border.
										// lowEdge gives 1 for the left and top edges, so moving
										// left into tile 5 stops at (5 + 1) << 4 = 96, while
										// moving right into it stops at 80.
										dest[edgeX] = (short) (tileX + lowEdge[edgeX] << 4);
										// Bit 0x1000000 moves the stop 6 pixels further back from
										// the tile, so a rightward stop at 80 becomes 74 and a
										// leftward stop at 96 becomes 102.
										if ((tile & 0x1000000) != 0) {
											dest[edgeX] += lowEdge[edgeX] == 1 ? 6 : -6;
										}
										// After a wall the current column is finished but no
										// further columns are scanned.
										hitWall = true;
									}
									tileY += stepY;
									continue;
								}
								// Floor
								if (ownTileX == tileX) {
									result |= 8;
								}
								// Moving down into row 10 stops the bottom at 10 << 4 = 160;
								// moving up into it stops the top at (10 + 1) << 4 = 176.
								dest[edgeY] = (short) (tileY + lowEdge[edgeY] << 4);
								// Narrowing stopY keeps later columns from looking past this floor
								// row.
								stopY = tileY + stepY;
								break;
							}
							if (hitWall) {
								break;
							}
						}
						tileResult = result;
					} else {
						tileResult = 0;
					}
					hitFlags |= tileResult;
				}
				movedBounds[0] = checkBox[0];
				movedBounds[1] = checkBox[1];
				movedBounds[2] = checkBox[2];
				movedBounds[3] = checkBox[3];
				// Actor checks run only when the player (0x100) or other actors (0x200) are
				// enabled.
				if ((this.collisionFlags & 0x300) != 0) {
					// Check the actors
					short[] dest = checkBox;
					short[] from = this.scanBox;
					int result = 0;
					int moveX = dest[edgeX] - from[edgeX];
					int moveY = dest[edgeY] - from[edgeY];
					lastHitVariant = -1;
					int actorResult;
					// Without movement there is nothing to clip, unless 0x100000 asks for the
					// check anyway.
					if (moveX == 0 && moveY == 0 && (this.collisionFlags & 0x100000) == 0) {
						actorResult = 0;
					} else {
						Actor other = findOverlap(true, dest);
						while (other != null) {
							int response = 0;
							// Only actors with flag 2 push back. 1072 is 0x400 | 0x20 | 0x10, so
							// both vertical and horizontal blocking apply. For kind 40 the push is
							// dropped while the player has anim flag 33554432, unless its currentAction
							// is 19 and it stands outside that actor's box.
							if ((other.flags & 2) != 0 && (other.kind != 40 || !Game.player.hasAnimFlag(33554432)
									|| Game.player.currentAction == 19 && !isInRange(other.box, Game.player.posX, Game.player.posY,
											((Actor) Game.player).getWidth()))) {
								response = 1072;
							}
							// Any pushing actor becomes the target, which mode 8 later uses to
							// deal damage on landing.
							if (response != 0) {
								this.target = other;
							}
							if ((response & 0x400) != 0) {
								int gapY;
								// gapY is the distance from this actor's leading y edge to the
								// other's facing edge. It is used only when it lies between 0 and
								// moveY (either sign); then the leading edge is moved to touch and
								// the other's variant is kept.
								if ((response & 0x20) != 0 && moveY != 0 && ((gapY = other.scanBox[4 - edgeY] - from[edgeY]) <= moveY
										&& gapY >= 0 || gapY >= moveY && gapY <= 0)) {
									moveY = gapY;
									dest[edgeY] = (short) (from[edgeY] + moveY);
									result |= 0x20;
									lastHitVariant = other.variant;
								}
								// Horizontal clipping is skipped for the variant that just blocked
								// vertically, so landing on an actor does not also stop sideways
								// movement against it.
								if (lastHitVariant != other.variant && (response & 0x10) != 0 && moveX != 0) {
									int gapX;
									if ((gapX = other.scanBox[2 - edgeX] - from[edgeX]) <= moveX && gapX >= 0 || gapX >= moveX && gapX <= 0) {
										moveX = gapX;
										dest[edgeX] = (short) (from[edgeX] + moveX);
										result |= 0x10;
									} else if (this.posX - other.posX > 0 && moveX < 0 || this.posX - other.posX < 0 && moveX > 0) {
										int nearGap = other.scanBox[edgeX] - from[edgeX];
										if (gapX >= 0 && nearGap < 0 || nearGap > 0 && gapX <= 0) {
											dest[edgeX] = from[edgeX];
											result |= 0x10;
										}
									}
								}
							} else if ((response & 0x200) != 0) {
								result |= 0x200;
							}
							// The player ends the loop, since findOverlap would keep returning it.
							if (other != Fighter.player) {
								other = findOverlap(false, dest);
								continue;
							}
							other = null;
						}
						actorResult = result;
					}
					hitFlags |= actorResult;
				}
				startBounds[0] = this.scanBox[0];
				startBounds[1] = this.scanBox[1];
				startBounds[2] = this.scanBox[2];
				startBounds[3] = this.scanBox[3];
				movedBounds[0] = checkBox[0];
				movedBounds[1] = checkBox[1];
				movedBounds[2] = checkBox[2];
				movedBounds[3] = checkBox[3];
				// The allowed shift is how far each leading edge moved after all clipping, in
				// whole pixels.
				int shiftX = movedBounds[edgeX] - startBounds[edgeX];
				int shiftY = movedBounds[edgeY] - startBounds[edgeY];
				// If the 12-pixel probe went all the way, no floor lies below: with collisionFlags
				// 0x20 the probe is dropped and bit 1 becomes bit 2. If something stopped it
				// early, bit 1 is cleared and the shift is kept as a landing.
				if ((hitFlags & 1) != 0) {
					if (shiftY == velY >> 8) {
						if ((this.collisionFlags & 0x20) != 0) {
							shiftY = 0;
							hitFlags = hitFlags & ~1 | 2;
						}
					} else {
						hitFlags &= ~1;
					}
				}
				if (this.collisionFlags != 0) {
					// Back to fixed point. The tail below replaces these with the raw velocity on
					// unblocked axes, so the fraction is only lost on blocked ones.
					pushX = shiftX << 8;
					pushY = shiftY << 8;
				}
				// Bit 0x100000 marks a floor found while moving down.
				if ((hitFlags & 8) != 0 && velY > 0) {
					hitFlags |= 0x100000;
				}
			}
		}
		// Keep the motion on axes that were not blocked
		if ((hitFlags & 4) == 0 && (hitFlags & 0x10) == 0) {
			pushX = this.motion[2];
		}
		// Vertical motion takes the scanned shift only when a floor was found under posX's column
		// and no actor blocked vertically; otherwise the full velocity is kept.
		if ((hitFlags & 8) == 0) {
			pushY = this.motion[3];
			return;
		}
		if ((hitFlags & 0x20) != 0) {
			pushY = this.motion[3];
		}
	}

	/**
	 * Scans down from the given point to the first solid tile.
	 */
	public static int scanDown(int startX, int startY, int mask) {
		// Walks down from the start tile until a tile whose tileFlags include 4 (the test against
		// 6 can only match bit 4) or the map bottom, and returns that tile's top pixel. Start y
		// 100 is row 6; a matching tile in row 8 returns 128.
		int tileX = startX / 16;
		int tileY = startY / 16;
		for (; tileY < Game.mapHeight && (tileFlags(tileX, tileY) & 6) == 0; tileY++) {}
		return tileY << 4;
	}

	/**
	 * Scans left from the given point to the first tile matching the mask.
	 */
	public static int scanLeft(int startX, int startY, int mask) {
		// Walks left until a tile matches mask, stopping at column 0 without testing it, and
		// returns the left pixel of the tile where it stopped.
		int tileX = startX / 16;
		int tileY = startY / 16;
		for (; tileX > 0 && (tileFlags(tileX, tileY) & mask) == 0; tileX--) {}
		return tileX << 4;
	}

	private boolean overlapsBox(short[] targetBox) {
		// The test is inclusive, so boxes that only share an edge overlap. Refreshing scanBox here
		// also updates the copy that other actors' resolveMovement reads.
		copyBoundsTo(this.scanBox);
		if (this.scanBox[0] <= targetBox[2] && this.scanBox[1] <= targetBox[3] && this.scanBox[2] >= targetBox[0]
				&& this.scanBox[3] >= targetBox[1]) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the collision flags of a tile.
	 */
	public static int tileFlags(int tileX, int tileY) {
		// The tile type becomes one bit, and each mask picks the types that get a result bit. An
		// empty tile (-1) gives 1 << -1, bit 31, which no mask holds, so it returns 0.
		int bit = 1 << Game.tileAt(tileX, tileY);
		int result = 0;
		if ((bit & 0xfdd) != 0) {
			result = 4;
		}
		if ((bit & 0xfc0) != 0) {
			result |= 0x1000000;
		}
		if ((bit & 0xa40) != 0) {
			result |= 0x2000000;
		}
		if ((bit & 0x580) != 0) {
			result |= 0x4000000;
		}
		if ((bit & 0xf1d) != 0) {
			result |= 8;
		}
		return result;
	}

	/**
	 * Replaces the tiles under the actor with markers that refer to it.
	 * @param source 0 to pick a side tile, 1 to use the map tile, 2 to use a solid tile
	 * @param mask the tiles that may be claimed, or -1 for all
	 * @param centered true to use the actor's width around its position
	 */
	private void claimTiles(int source, int mask, boolean centered) {
		// Columns come from the box, or from the kind's width around posX when centered; modes 12
		// and 16 claim only posX's column. The row is the one holding posY - 8, so posY 160 gives
		// row 9.
		int firstX = this.box[0] / 16;
		int lastX = this.box[2] / 16;
		if (centered) {
			if (this.mode != 12 && this.mode != 16) {
				firstX = (this.posX - readAttr(8) / 2) / 16;
				lastX = (this.posX + readAttr(8) / 2) / 16;
			} else {
				firstX = lastX = this.posX / 16;
			}
		}
		int tileY = (this.posY - 8) / 16;
		int value = -1;
		for (int tileX = firstX; tileX <= lastX; tileX++) {
			boolean claim = false;
			// Source 0 picks a side tile for edge columns next to an empty tile or tile 13, and
			// for inner columns 0 or 2 depending on the left neighbour.
			if (source == 0) {
				int side = 9999;
				int direction = 0;
				if (tileX == firstX) {
					direction = -1;
				} else if (tileX == lastX) {
					direction = 1;
				}
				int neighbour;
				if (direction != 0 && ((neighbour = Game.tileAt(tileX + direction, tileY)) == -1 || neighbour == 13)) {
					side = pickSide(tileX, tileY, tileX == firstX);
				}
				if (side == 9999) {
					side = (1 << Game.tileAt(tileX - 1, tileY) & 0x309) != 0 ? 0 : 2;
				}
				value = side;
				claim = true;
			} else if (source == 1) {
				// Source 1 keeps the map tile and claims it only when mask covers its type. A tile
				// that is already a marker is not claimed again; outside mode 8 only flag 0x200000
				// is set, when the marker's original tile matches mask.
				value = Game.tileAt(tileX, tileY);
				if (mask == -1) {
					claim = true;
				} else if ((1 << value & mask) != 0) {
					claim = true;
				} else if (this.mode != 8 && ((value = Game.tileValueAt(tileX, tileY)) & 1) != 0 && value != 255) {
					value = slotValue(value, 2);
					if ((1 << value & mask) != 0) {
						this.flags |= 0x200000;
					}
				}
			} else if (source == 2) {
				claim = true;
				this.flags |= 0x200000;
				value = 1;
			}
			if (claim) {
				int tile = Game.tileAt(tileX, tileY);
				// Find the first empty marker
				int free;
				// The first slot that reads 255 is free; its three entries store the value, the
				// owner slot and the tile that was there.
				for (free = 0; free < 90 && (tileMarkerSlots[free] & 0xff) != 255; free++) {}
				int base = free * 3;
				tileMarkers[base] = (short) value;
				tileMarkers[base + 1] = (short) this.slot;
				tileMarkers[base + 2] = (short) tile;
				tileMarkerSlots[free] = (byte) free;
				tileMarkerCount++;
				// The tile becomes an odd reference: slot 3 is written as 1 | 3 << 1 = 7, which
				// slotValue decodes.
				Game.setTileAt(tileX, tileY, 1 | (free & 0xffff) << 1);
				this.flags |= 0x200000;
				// World bit 1 records that tiles changed; modes that re-claim in place clear it
				// again right after.
				Game.worldFlags |= 1;
			}
		}
	}

	/**
	 * Restores the tiles under the actor and removes its tile markers.
	 * @param source 0 to pick a side tile, 1 to use the map tile, 2 to use the marker's tile
	 * @param centered true to use the actor's width around its position
	 */
	private void releaseTiles(int source, boolean centered) {
		// Uses the same column and row rules as claimTiles, so a release with the same centered
		// value covers the claimed columns.
		int firstX = this.box[0] / 16;
		int lastX = this.box[2] / 16;
		if (centered) {
			if (this.mode != 12 && this.mode != 16) {
				firstX = (this.posX - readAttr(8) / 2) / 16;
				lastX = (this.posX + readAttr(8) / 2) / 16;
			} else {
				firstX = lastX = this.posX / 16;
			}
		}
		int tileY = (this.posY - 8) / 16;
		int value = -1;
		for (int tileX = firstX; tileX <= lastX; tileX++) {
			// Source 0 recomputes edge tiles with pickSide (its last argument is true for the last
			// column here) or copies the tile above or below; inner columns become empty.
			if (source == 0) {
				int restored = -1;
				int direction = 0;
				if (tileX == firstX) {
					direction = -1;
				} else if (tileX == lastX) {
					direction = 1;
				}
				if (direction != 0) {
					if (Game.tileAt(tileX + direction, tileY) != -1) {
						restored = pickSide(tileX, tileY, tileX == lastX);
					} else if ((restored = Game.tileAt(tileX, tileY - 1)) == -1) {
						restored = Game.tileAt(tileX, tileY + 1);
					}
				}
				value = restored;
			} else if (source == 1) {
				value = Game.tileAt(tileX, tileY);
			} else {
				// Source 2 puts back the tile stored in the marker; if the tile is no longer a
				// marker, the value from the previous column is kept.
				int marker;
				if (source == 2 && ((marker = Game.tileValueAt(tileX, tileY)) & 1) != 0 && marker != 255) {
					value = slotValue(marker, 2);
				}
			}
			// Plain tiles are written shifted left one with the low bit clear, while markers set
			// the low bit.
			if (value != -1) {
				value = (value & 0xffff) << 1;
			}
			Game.setTileAt(tileX, tileY, value);
			Game.worldFlags |= 1;
		}
		// Delete the markers referencing this actor
		int span = lastX - firstX;
		int owner = this.slot;
		int removed = 0;
		int found = 0;
		do {
			int pair = found;
			int match;
			while (true) {
				if (pair >= 90) {
					match = 255;
					break;
				}
				int base;
				if ((base = tileMarkerSlots[pair] & 0xff) != 255 && tileMarkers[base * 3 + 1] == owner) {
					match = pair;
					break;
				}
				pair++;
			}
			found = match;
			if (match != 255) {
				tileMarkerSlots[match] = -1;
				tileMarkerCount--;
			}
			removed++;
		} while (found != 255 && (span != -1 || removed < span));
		// Only source 0 clears the claimed flag; after sources 1 and 2 it stays set.
		if (source == 0) {
			this.flags &= ~0x200000;
		}
	}

	/**
	 * Decides which side tile to place at the given position.
	 */
	private static int pickSide(int tileX, int tileY, boolean first) {
		// A tile above in mask 0xfdd is copied down. Otherwise the result depends on whether the
		// tile below is in the same mask and on whether the first column is asked for: 8 or 9 with
		// one below, 10 or 11 without.
		int above = Game.tileAt(tileX, tileY - 1);
		if ((1 << above & 0xfdd) != 0) {
			return above;
		}
		boolean solidBelow = (1 << Game.tileAt(tileX, tileY + 1) & 0xfdd) != 0;
		if (solidBelow) {
			if (!first) {
				return 9;
			}
			return 8;
		}
		if (first) {
			return 10;
		}
		return 11;
	}

	/**
	 * Deletes all tile markers.
	 */
	static void clearSlots() {
		// A byte of -1 reads as 255, the free mark.
		for (int i = 0; i < 90; i++) {
			tileMarkerSlots[i] = -1;
		}
		tileMarkerCount = 0;
	}

	/**
	 * Returns a value of the marker referenced by a tile.
	 * @param pos 0 for the tile value, 1 for the actor slot, 2 for the original tile
	 */
	public static int slotValue(int refId, int pos) {
		// The slot is refId >> 1, and since a used slot holds its own index, ref 7 reads slot 3,
		// entries 9 to 11.
		int base = (tileMarkerSlots[refId >> 1 & 0xffff] & 0xff) * 3;
		return tileMarkers[base + pos];
	}

	/**
	 * Sends an action flag to the actor that owns a tile marker.
	 */
	public static void sendActionToSlot(int refId, int flag) {
		// The owner slot is read from the marker; the flag lands in the owner's actionFlags for
		// its next update.
		Game.findActorBySlot(slotValue(refId, 1)).addFlag(flag);
	}

	/**
	 * Creates and returns a combined value of two separate values.
	 * @param first the value to store in the lower 16 bits
	 * @param second the value to store in the higher 16 bits
	 */
	static int packPair(int first, int second) {
		// Packs (5, 7) as 0x00070005. Tile coordinates use this form with x low and y high, as in
		// fighters' targetIndex.
		return first & 0xffff | (second & 0xffff) << 16;
	}

	/**
	 * Returns the lower 16 bits of a combined value.
	 */
	static int lowHalf(int pair) {
		return pair & 0xffff;
	}

	/**
	 * Returns the higher 16 bits of a combined value.
	 */
	static int highHalf(int pair) {
		// The mask after the shift keeps a negative pair's high half in 0 to 65535.
		return pair >> 16 & 0xffff;
	}

	/**
	 * Returns true if the tile at the combined coordinates blocks.
	 */
	static boolean isBlockingTile(int pair) {
		// Only tile types 8 and 9, the bits in 0x300, count as blocking.
		if ((1 << Game.tileAt(pair & 0xffff, pair >> 16 & 0xffff) & 0x300) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the set coordinates are within the set bounds.
	 */
	private static boolean isInRange(short[] range, int posX, int posY, int width) {
		// posY must lie between top and bottom inclusive, and the span posX ± width / 2 must touch
		// the range. For range x 100 to 140, posX 90 and width 24: 90 + 12 = 102 >= 100, so it is
		// in range.
		if (posY >= range[1] && posY <= range[3] && posX + (width >> 1) >= range[0] && posX - (width >> 1) <= range[2]) {
			return true;
		}
		return false;
	}

	public static void setBox(short[] box, int left, int top, int right, int bottom) {
		// Values are cast to short, so anything beyond the short range wraps.
		box[0] = (short) left;
		box[1] = (short) top;
		box[2] = (short) right;
		box[3] = (short) bottom;
	}

	/**
	 * Sets the area box from a position and a size.
	 */
	static void setAreaBox(short[] rawBox) {
		// rawBox is x, y, width, height; areaBox stores edges for the clamping in moveBy.
		areaBox[0] = rawBox[0];
		areaBox[1] = rawBox[1];
		areaBox[2] = (short) (rawBox[0] + rawBox[2]);
		areaBox[3] = (short) (rawBox[1] + rawBox[3]);
	}

	static void writeRecord6(short[] data, int index, int x, int y, int frame, int state) {
		// Three shorts per record: x, y, then frame in the low 10 bits (0 to 1023) and state in
		// the next 6 (0 to 63). Frame 5 with state 3 packs as 5 | 3 << 10 = 3077.
		data[index] = (short) x;
		data[index + 1] = (short) y;
		data[index + 2] = (short) (frame & 0x3ff | (state & 0x3f) << 10);
	}

	static void writeRecord8(short[] data, int index, int x, int y, int seq, int action, int health, int facing) {
		data[index] = (short) x;
		data[index + 1] = (short) y;
		// seq and health keep 8 bits each, and action and facing keep 7 bits each.
		data[index + 2] = (short) (seq & 0xff | (action & 0x7f) << 8);
		data[index + 3] = (short) (health & 0xff | (facing & 0x7f) << 8);
	}

	/**
	 * Writes the actor's data to an array.
	 */
	void writeSnapshot(short[] data, int index) {
		// Only snapshot format 1 writes, and only when flag 8 or 0x10 is set; otherwise the slots
		// in data are left as they were.
		switch (readAttr(1)) {
			case 1:
				if ((this.flags & 8) == 0 && (this.flags & 0x10) == 0) {
					break;
				}
				writeRecord6(data, index, this.posX, this.posY, this.rootPart.seq, this.state);
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the actor's data from an array.
	 */
	void readSnapshot(short[] data, int index) {
		switch (readAttr(1)) {
			case 1: {
				Fighter fighter = this.neutral ? null : (Fighter) this;
				short x = data[index];
				short y = data[index + 1];
				// The state is masked to 6 bits after the shift, so the sign of the short does not
				// matter: 3077 gives frame 5 and state 3.
				short packed = data[index + 2];
				int frame = packed & 0x3ff;
				int savedState = packed >> 10 & 0x3f;
				this.rootPart.setSeq(frame);
				setPosition(x << 8, y << 8);
				// Fighters restore their state through changeAction so their own setup runs.
				if (fighter != null) {
					fighter.changeAction(savedState);
					return;
				}
				this.state = savedState;
				break;
			}
			default:
				break;
		}
	}

	protected final Sprite addPart() {
		// The first part becomes the root. The parts array is not grown, so it must have room for
		// every part a mode adds.
		Sprite newPart = Game.newSprite();
		if (this.partCount == 0) {
			this.rootPart = newPart;
		}
		this.parts[this.partCount++] = newPart;
		newPart.addFlag(16);
		return newPart;
	}

	/**
	 * Frees or allocates the slots of the actor's parts.
	 */
	protected final void updatePartSlots() {
		// Only actors with more than one part slot take part; mode 5 includes the root part, the
		// others start at index 1.
		if (this.parts != null && this.parts.length > 1) {
			int i = this.mode == 5 ? 0 : 1;
			if (this.actionSlot == -1) {
				for (; i < this.partCount; i++) {
					if (this.parts[i] != null && this.parts[i].slot != -1) {
						Game.freeSlot(this.parts[i].id, 2, this.parts[i].slot);
					}
					this.parts[i].slot = -1;
				}
			} else if (this.actionSlot != -1) {
				for (; i < this.partCount; i++) {
					if (this.parts[i] != null && this.parts[i].slot == -1) {
						this.parts[i].slot = Game.allocSlot(2, this.parts[i].kind, this.parts[i].id);
					}
				}
			}
		}
	}

	/**
	 * Updates the hitbox if the actor uses its frame as a hitbox.
	 */
	protected final void flushPending() {
		// Runs once per updateLogic, after the mode code, so the render box follows the frame just
		// chosen.
		if ((this.flags & 0x20000) != 0) {
			updateHitBox();
		}
	}

	/**
	 * Runs the actor's algorithm.
	 */
	void updateLogic() {
		// Order per update: part slots, mode logic, render box, then dropping the one-shot action
		// flags other than 0x10000.
		updatePartSlots();
		main: switch (this.mode) {
			case 2: {
				// While a path handle exists (counter >= 0), the box follows the path box with
				// margins, but is never smaller than 14 on each side, 16 above and 12 below posX
				// and posY.
				if (this.state != 0 && this.counter >= 0) {
					Game.setPathPos(this.counter, this.posX, this.posY);
					Game.getPathBox(this.counter, Game.frameBox);
					this.box[0] = (short) (Game.frameBox[0] - 5);
					this.box[1] = (short) Game.frameBox[1];
					this.box[2] = (short) (Game.frameBox[2] + 11);
					this.box[3] = (short) (Game.frameBox[3] + 15);
					if (this.box[0] > this.posX - 14) {
						this.box[0] = (short) (this.posX - 14);
					}
					if (this.box[1] > this.posY - 16) {
						this.box[1] = (short) (this.posY - 16);
					}
					if (this.box[2] < this.posX + 14) {
						this.box[2] = (short) (this.posX + 14);
					}
					if (this.box[3] < this.posY + 12) {
						this.box[3] = (short) (this.posY + 12);
					}
				}
				if (this.parts.length > 1 && this.parts[1] != null) {
					this.parts[1].setPos(this.posX, this.posY);
				}
				if (!isBusy()) {
					switch (this.state) {
						case 0: {
							// extra[0] holds a step id until this first update, which turns it
							// into the index that initFromPath and later restarts use.
							setExtra(0, findSeq(getExtra(0)));
							initFromPath();
							// The handle from registerPath is kept in counter until state 1
							// releases it.
							this.counter = Game.registerPath(new int[]{this.posX, this.posY, 0, -3, 3, -3, -6, 0, 0, -192, 192,
									64, 51, 0, 0, 14, 20, 23, 32, 0, 0, 0, -1, 5, -1}, 11);
							if (this.parts.length > 1 && this.parts[1] == null) {
								Sprite newPart = addPart();
								newPart.setSeq(0);
								newPart.kind = 11;
								newPart.setPos(this.posX, this.posY);
								newPart.addFlag(19);
								newPart.anim = Game.getAnimation(15);
								setBoxFromFrame(newPart.anim, newPart.seq, -1);
							}
							// Setup leaves through break main, so the on-screen check below is not
							// reached on this update.
							break main;
						}
						case 1:
							// Releasing the path and setting counter to -1 stops the box updates
							// above; the state then falls through to the on-screen check.
							if (this.counter != -1) {
								Game.releasePath(this.counter, true);
								this.counter = -1;
							}
							break;
						// State 19 waits at the on-screen check below, which moves it to state 20
						// once the box is fully inside the view.
						case 19:
							break;
						case 20:
							if (this.rootPart.isFinished()) {
								short posIndex = getExtra(1);
								short speed = Game.posTable[posIndex][0];
								short maxSpeed = Game.posTable[posIndex][1];
								// Facing is taken from the next step of the current one (entry 3,
								// an index after remapSeqs).
								loadSeqState(sequences[this.pathIndex * 6 + 3]);
								if (curSequence[1] != this.posX) {
									if (curSequence[1] >= this.posX) {
										this.rootPart.drawFlags |= 1;
									} else {
										this.rootPart.drawFlags &= ~1;
									}
								}
								if (this.pendingParams == null) {
									this.pendingParams = new short[6];
								}
								// Path run setup: moving sequence 1, pause sequence 0, and at the
								// end sequence 5 with state 21.
								this.pendingParams[0] = speed;
								this.pendingParams[1] = maxSpeed;
								this.pendingParams[2] = 1;
								this.pendingParams[3] = 0;
								this.pendingParams[4] = 5;
								this.pendingParams[5] = 21;
								startSeqStep(this.pathIndex);
							}
							break main;
						case 21:
							// After the end animation the actor goes back to the first step of its
							// path.
							if (this.rootPart.isFinished()) {
								initFromPath();
							}
							break main;
						default:
							break main;
					}
					// Restart once the actor is fully on screen
					short[] area = this.box;
					// Fully on screen means the box lies within 120 pixels of cameraX and 144 of
					// cameraY on each side, a 240 by 288 area.
					boolean onScreen = area[0] >= GameCore.cameraX - 120 && area[1] >= GameCore.cameraY - 144
							&& area[2] <= GameCore.cameraX + 120 && area[3] <= GameCore.cameraY + 144;
					if (onScreen) {
						this.rootPart.setSeq(4);
						this.state = 20;
					}
				}
				break;
			}
			case 5: {
				// World bit 2 asks claimed actors to re-claim their tiles; world bit 1, which
				// claimTiles sets, is cleared afterwards.
				if ((Game.worldFlags & 2) != 0 && (this.flags & 0x200000) != 0) {
					releaseTiles(1, false);
					claimTiles(1, 3864, false);
					Game.worldFlags &= ~1;
				}
				if (!isBusy()) {
					switch (this.state) {
						case 0: {
							// Flag 0x8000 with state 4 leaves the actor idle in isBusy until
							// startRun, startRetreat or tryAdvance moves it to state 12 or 13.
							this.flags |= 0x8000;
							this.state = 4;
							this.rootPart.setSeq(getExtra(1));
							updateBounds();
							claimTiles(1, 3864, false);
							// The width comes from attribute 8 while the height of the sprite box
							// set by updateBounds is kept.
							setSize(readAttr(8), getHeight());
							offsetBounds(-3, -10);
							Game.getFrameBox(this.rootPart.anim, getExtra(1), 0);
							int w = Game.frameBox[2];
							int h = Game.frameBox[3];
							int y = Game.frameBox[1];
							int x = Game.frameBox[0];
							this.rootPart.setBox(this.posX + x, this.posY + y, w, h);
							this.rootPart.kind = 10;
							this.rootPart.setPos(this.posX, this.posY);
							this.rootPart.addFlag(3);
							// Two more parts share the root animation: sequence extra[2] and
							// sequence extra[3].
							Sprite upperPart = addPart();
							upperPart.setSeq(getExtra(2));
							upperPart.kind = 10;
							upperPart.setPos(this.posX, this.posY);
							upperPart.addFlag(19);
							upperPart.anim = this.rootPart.anim;
							Sprite lowerPart = addPart();
							lowerPart.setSeq(getExtra(3));
							lowerPart.kind = 18;
							lowerPart.setPos(this.posX, this.posY);
							lowerPart.addFlag(19);
							lowerPart.anim = this.rootPart.anim;
							short startOpen = getExtra(4);
							boolean flipped = (this.flags & 0x10) != 0;
							// When the start-open value and the flip disagree, the root part is
							// shifted by its clip height and the box is shortened by the same
							// amount at the bottom.
							if (startOpen == 1 && !flipped || startOpen == 0 && flipped) {
								short[] partBox = this.rootPart.clipBox;
								this.rootPart.shift(-partBox[3]);
								setSize(getWidth(), getHeight() - partBox[3]);
								offsetBounds(0, -partBox[3]);
							}
							this.renderBox = new short[4];
							Game.getFrameBox(this.rootPart.anim, getExtra(3), 0);
							this.renderBox[0] = (short) (this.posX + Game.frameBox[0]);
							// top is saved before the next getFrameBox overwrites Game.frameBox.
							int top = Game.frameBox[1];
							Game.getFrameBox(this.rootPart.anim, getExtra(2), 0);
							this.renderBox[2] = (short) (this.posX + Game.frameBox[0] + Game.frameBox[2]);
							if (top > Game.frameBox[1]) {
								top = Game.frameBox[1];
							}
							// The render box runs from the left of the extra[3] frame to the right
							// of the extra[2] frame, and from the higher of their tops down to
							// posY.
							this.renderBox[3] = (short) this.posY;
							this.renderBox[1] = (short) (this.posY + top);
							break;
						}
						case 1: {
							// Teardown returns the claimed tiles; with extra[4] equal to 1 an
							// effect or action 16 is also queued depending on whether the root
							// part is at its top limit.
							if ((this.flags & 0x200000) != 0) {
								releaseTiles(1, false);
							}
							if (getExtra(4) == 1) {
								if (isOnGround()) {
									Game.queueEffect(this, -1, 16);
									break;
								}
								Game.queueAction(this, -1, 16);
							}
							break;
						}
						case 12:
							// Each time the timer runs out, the box bottom moves down by the step,
							// because setSize raises the top and offsetBounds brings it back.
							// counter is both the step choice and the reload, so counter 1 moves 4
							// pixels every update.
							this.timer--;
							if (this.timer == 0) {
								if (isOnGround()) {
									Game.playSfx(0);
								}
								int step = this.counter == 1 ? 4 : 1;
								this.rootPart.shift(step);
								setSize(getWidth(), getHeight() + step);
								offsetBounds(0, step);
								this.timer = this.counter;
								// Reaching the bottom limit makes the actor inactive and idle
								// again.
								if (isAtFloor()) {
									this.flags &= ~0x100;
									this.flags |= 0x8000;
									this.state = 4;
									Game.playSfx(1);
								}
							}
							break;
						case 13:
							this.timer--;
							if (this.timer == 0) {
								// The reverse of state 12: the bottom rises by the step, 5 pixels
								// per update when counter is 1.
								int step = this.counter == 1 ? 5 : 1;
								this.rootPart.shift(-step);
								setSize(getWidth(), getHeight() - step);
								offsetBounds(0, -step);
								this.timer = this.counter;
								if (isOnGround()) {
									this.flags |= 0x8000;
									this.state = 4;
									Game.player.updateTurnFlag();
									this.collisionFlags &= ~0x10;
									break main;
								}
							}
							break;
						default:
							break;
					}
					// The actor is findable by other actors' scans whenever the root part is away
					// from its top limit.
					if ((this.collisionFlags & 0x10) == 0 && !isOnGround()) {
						this.collisionFlags |= 0x10;
					}
				}
				break;
			}
			case 6: {
				if (!isBusy()) {
					switch (this.state) {
						case 0: {
							// The pickup box grows by 2 on each side and 10 above and below, then
							// state 22 waits for contact.
							this.box[0] -= 2;
							this.box[2] += 2;
							this.box[1] -= 10;
							this.box[3] += 10;
							this.state = 22;
							break;
						}
						case 1:
							if ((this.flags & 0x100) != 0) {
								// Kind 46 counts 5. When counter 3 reaches 25, one is added to
								// stat 6 and 25 is taken off: 22 plus 5 gives stat 6 one more and
								// leaves 2.
								int amount = 1;
								if (this.kind == 46) {
									amount = 5;
								}
								Game.counters[3] += amount;
								Game.counters[4] += amount;
								if (Game.counters[3] >= 25) {
									Game.setStat(6, Game.getStat(6) + 1);
									Game.counters[3] -= 25;
									Game.markEvent(48);
									// The first time only, a pickup is spawned and unlock 5 is
									// recorded.
									if (Game.unlocks[5] == 0) {
										Game.spawnPickup(19, 144, 0);
										Game.unlocks[5] = 1;
										Game.refreshUnlocks();
									}
								}
								Game.stateBits |= 0x100;
							}
							break;
						case 21:
							// The root part flies on its own in screen space, and the actor
							// follows it until it finishes or world bit 4 is set.
							this.posX = this.rootPart.x;
							this.posY = this.rootPart.y;
							if (!this.rootPart.isDone() && (Game.worldFlags & 4) == 0) {
								break;
							}
							Game.queueAction(this, -1, 32);
							break;
						case 22: {
							// Collect when touching the player
							short[] ownBox = this.box;
							short[] playerBox = Game.player.box;
							if (ownBox[0] <= playerBox[2] && ownBox[2] >= playerBox[0] && ownBox[1] <= playerBox[3]
									&& ownBox[3] >= playerBox[1]) {
								// Flag 0x400 makes draw treat the position as screen coordinates,
								// so the root part is moved to the screen spot matching its world
								// position.
								this.flags |= 0x100;
								this.state = 21;
								this.flags |= 0x400;
								this.rootPart.clearFlags(3);
								this.rootPart.setPos(this.posX - (GameCore.cameraX - 120), this.posY - (GameCore.cameraY - 144) + 16);
								this.rootPart.moveTo(189, 16, 12);
								setAction(20);
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			}
			case 7: {
				if (!isBusy()) {
					switch (this.state) {
						case 0: {
							short placement = getExtra(0);
							// Placement 2 only adds the fan part and goes idle in state 3.
							if (placement == 2) {
								Sprite fan = addPart();
								fan.anim = Game.getAnimation(14);
								Game.getFrameBox(this.rootPart.anim, this.rootPart.seq, 0);
								fan.setBox(this.posX + Game.frameBox[0], this.posY, Game.frameBox[2], Game.frameBox[3]);
								fan.setSeq(0);
								fan.kind = 13;
								fan.setPos(this.posX + 30, this.posY + 35);
								fan.addFlag(19);
								this.state = 3;
								break;
							}
							Game.getFrameBox(this.rootPart.anim, this.rootPart.seq, 0);
							this.rootPart.setBox(this.posX + Game.frameBox[0], this.posY + Game.frameBox[1], Game.frameBox[2],
									Game.frameBox[3]);
							this.rootPart.setPos(this.posX, this.posY);
							this.rootPart.addFlag(3);
							if (placement != 5 && (this.flags & 8) == 0) {
								// Other placements start above the rest position by 80% of the
								// frame height and move back over 38 steps. Frame height 50 gives
								// counter 12800 * 80 / 100 = 10240, a start 40 pixels up, and a
								// step of 10240 / 38 = 269.
								if (placement != 0 && placement != 1) {
									this.timer = this.posY << 8;
									this.counter = (Game.frameBox[3] << 8) * 80 / 100;
									this.timer -= this.counter;
									this.counter /= 38;
									this.posY = this.timer >> 8;
								} else if ((this.flags & 0x10) != 0) {
									this.timer = this.posY << 8;
									this.counter = Game.frameBox[3] << 8;
									this.timer -= this.counter;
									this.posY = this.timer >> 8;
									Sprite fan = addPart();
									fan.anim = Game.getAnimation(14);
									Game.getFrameBox(this.rootPart.anim, this.rootPart.seq, 0);
									fan.setBox(this.posX + Game.frameBox[0], this.posY, Game.frameBox[2], Game.frameBox[3]);
									fan.setSeq(0);
									fan.kind = 13;
									fan.setPos(this.posX + 30, this.posY + 35);
									fan.addFlag(19);
									this.state = 3;
								} else {
									// Unflipped placements 0 and 1 move by a negative step of the
									// frame height over 48.
									this.timer = this.posY << 8;
									this.counter = -(Game.frameBox[3] << 8) / 48;
								}
								this.state = 4;
								// Placements 1 and 4 set off at once through chooseDirection: 1
								// goes to state 13 and 4 to state 12.
								if (placement != 4 && placement != 1) {
									break;
								}
								chooseDirection();
								break;
							}
							this.state = 3;
							break;
						}
						case 12:
						case 13: {
							// Move until the part reaches its resting place
							this.timer += this.counter;
							this.posY = this.timer >> 8;
							short[] partBox = this.rootPart.clipBox;
							// Placements up to 2 stop when the top of the root part reaches posY,
							// later ones when the root part's y is at or above posY.
							if (getExtra(0) <= 2 ? this.rootPart.y - partBox[3] >= this.posY : this.rootPart.y <= this.posY) {
								if (this.state == 13) {
									Sprite fan = addPart();
									fan.anim = Game.getAnimation(14);
									Game.getFrameBox(this.rootPart.anim, this.rootPart.seq, 0);
									fan.setBox(this.posX + Game.frameBox[0], this.posY, Game.frameBox[2], Game.frameBox[3]);
									fan.setSeq(0);
									fan.kind = 13;
									fan.setPos(this.posX + 30, this.posY + 35);
									fan.addFlag(19);
								} else {
									this.posY = this.rootPart.y;
									Game.queueAction(this, -1, 8);
								}
								this.state = 3;
								Game.queueAction(this, -1, 16);
								this.flags &= ~0x100;
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			}
			case 8: {
				// Action flags are only acted on while the timer is 0 and the facing is known
				// (counter is not -1).
				if (this.timer == 0 && this.counter != -1) {
					if (consumeFlag(1)) {
						startCharge();
					}
					if (consumeFlag(2)) {
						// Flag 2 dashes when the player is within 64 pixels sideways and charges
						// otherwise.
						if (Math.abs(Fighter.player.posX - this.posX) <= 64) {
							startDash();
						} else {
							startCharge();
						}
					}
				}
				// Adjust orientation
				int facing;
				// When the world changed, the facing is recomputed, and the sequence steps by one
				// so it matches the new facing.
				if ((Game.worldFlags & 3) != 0 && (this.state == 11 || this.state == 14) && this.counter != -1
						&& (facing = hasTileRight() ? 1 : 0) != this.counter) {
					if (facing == 1) {
						this.rootPart.seq++;
					} else {
						this.rootPart.seq--;
					}
					this.counter = facing;
				}
				if (!isBusy()) {
					if (this.state == 11) {
						// The box is widened towards open sides while waiting, so fighters next to
						// it are found.
						widenBox();
					}
					if ((Game.worldFlags & 2) != 0 && (this.flags & 0x200000) != 0) {
						// Claiming with the same source and centering as the release keeps the
						// marker columns in line.
						releaseTiles(0, true);
						claimTiles(0, -1, true);
						Game.worldFlags &= ~1;
					}
					boolean checkMarker = false;
					checks: {
						switch (this.state) {
							case 0: {
								if (this.parts.length > 1 && this.parts[1] == null) {
									Sprite newPart = addPart();
									newPart.setSeq(1);
									newPart.kind = 18;
									newPart.setPos(this.posX, this.posY);
									newPart.addFlag(19);
									newPart.anim = Game.getAnimation(22);
									newPart.addFlag(16777216);
								}
								this.counter = 0;
								// Without flag 8, 0x4000 lets the first landing in state 15 hurt
								// the target once, and counter -1 leaves the facing to be chosen
								// on the next pass through state 11.
								if ((this.flags & 8) == 0) {
									this.flags |= 0x4000;
									this.counter = -1;
									this.state = 11;
									claimTiles(0, -1, true);
								} else {
									markSecondary(false);
								}
								// The box is moved 8 pixels right once at setup.
								offsetBounds(8, 0);
								checkMarker = true;
								break checks;
							}
							case 1:
								if ((this.flags & 0x200000) != 0) {
									releaseTiles(0, true);
								}
								break checks;
							case 11:
								break;
							case 14:
								// At zero the timer hands over to nextState; a nextState of 11
								// also runs the state-11 checks below on this update.
								this.timer--;
								if (this.timer == 0) {
									this.state = this.nextState;
								}
								if (this.nextState != 15) {
									break;
								}
								break checks;
							case 15:
								// The player loses its 0x40000 grip flag when the fall starts.
								Fighter.player.flags &= ~0x40000;
								setAction(9);
								checkMarker = true;
								applyPhysics();
								// Damage needs a non-neutral target below this actor and flag
								// 0x4000, which is cleared so it happens once.
								if (this.target != null && !this.target.neutral && (this.flags & 0x4000) != 0
										&& this.target.posY > this.posY) {
									Fighter victim = (Fighter) this.target;
									victim.takeDamage(1, 3);
									if (!victim.isDead()) {
										victim.changeAction(victim == Game.player ? 7 : 76);
									}
									this.flags &= ~0x4000;
								}
								if (isStandingOn(Fighter.player)) {
									Fighter.player.startFall();
								}
								// Falling out of its claimed tiles shows part 1, changes the root
								// sequence and returns the tiles.
								if ((this.flags & 0x200000) != 0) {
									markSecondary(true);
									this.rootPart.setSeq(10);
									releaseTiles(0, true);
								}
								// A floor found by the last resolveMovement ends the fall.
								if (!noGroundBelow()) {
									Game.queueAction(this, -1, 8);
									if (this.kind != 52 && this.kind != 53) {
										setAnim(11, 12, 17);
										Game.spawnEffect(0, this.posX, this.posY, 13, false);
										Game.playSfx(22);
										// Kinds 15 and 26 blow up the linked actor given by
										// extra[0]; kinds 48 and 49 make it reload.
										if (this.kind != 15 && this.kind != 26) {
											if (this.kind == 48 || this.kind == 49) {
												Actor linked = Game.findActor(getExtra(0), true);
												Game.queueAction(linked, -1, 16);
												linked.startReload();
												Game.queueEffect(linked, -1, 4);
											}
										} else {
											Actor linked = Game.findActor(getExtra(0), true);
											linked.removeLinked();
											linked.explode();
											Game.queueEffect(linked, -1, 4);
										}
									} else {
										// Kinds 52 and 53 drop together with the linked actor and
										// go on falling in state 16.
										Actor linked = Game.findActor(getExtra(0), true);
										linked.startDrop();
										startDrop();
										this.state = 16;
										this.rootPart.setSeq(13);
										setAction(10);
									}
								}
								break checks;
							case 16: {
								checkMarker = true;
								applyPhysics();
								Game.findActor(getExtra(0), true);
								if (!noGroundBelow()) {
									Game.queueEffect(this, -1, 4);
								}
								break checks;
							}
							case 17: {
								checkMarker = true;
								// Reached after promoteState; one update here clears 0x100 and
								// returns to idle.
								this.state = 4;
								this.flags &= ~0x100;
								break checks;
							}
							case 18:
								this.timer--;
								if (this.timer <= 0) {
									startDash();
								}
								break checks;
							default:
								break checks;
						}
						// The facing is chosen the first time state 11 runs: 1 when a tile lies to
						// the right, with sequence 4 plus the facing.
						if (this.counter == -1) {
							this.counter = hasTileRight() ? 1 : 0;
							this.rootPart.setSeq(4 + this.counter);
						}
						// Dash when a fighter comes close
						boolean standing = false;
						if (findNearbyFighter() != null || (standing = isStandingOn(Fighter.player))) {
							startDash();
							// A player standing on it while facing 1 is gripped with flag 0x40000
							// and the actor takes action 15.
							if (standing && Fighter.player.facing == 1) {
								Fighter.player.flags |= 0x40000;
								setAction(15);
							}
						}
					}
					// Without a marker tile above, the root part gets draw flags 16 in mask 112
					// instead of the clip box.
					if (checkMarker && !tryPlaceMarker()) {
						this.rootPart.setFlags(16, 112);
					}
				}
				break;
			}
			case 9: {
				if (!isBusy()) {
					switch (this.state) {
						case 0: {
							// The first sequence follows whether a tile lies to the right.
							this.rootPart.setSeq(hasTileRight() ? 1 : 0);
							// Until stat 3 is set the actor waits in state 10 without claiming
							// tiles.
							if (Game.getStat(3) != 0) {
								claimTiles(0, -1, false);
								if ((this.flags & 4) != 0) {
									this.state = 3;
								} else {
									this.state = 11;
								}
							} else {
								this.state = 10;
							}
							tryPlaceMarker();
							offsetBounds(8, 0);
							break;
						}
						case 1:
							if ((this.flags & 0x200000) != 0) {
								releaseTiles(0, false);
							}
							break;
						case 10:
							if (Game.getStat(3) != 0) {
								claimTiles(0, -1, false);
								this.state = 11;
							}
							break;
						case 11:
							// When the player touches it, the actor fades and goes idle, and the
							// first kind-44 actor with the same bottom whose right edge meets this
							// left edge gets sequence 1.
							if (touches(Fighter.player)) {
								this.rootPart.fadeRange(0, 255, 12);
								Game.queueAction(this, -1, 4);
								this.state = 3;
								for (int i = 0; i < Game.actorCount; i++) {
									if (Game.actors[i].kind == 44 && Game.actors[i].box[3] == this.box[3]
											&& Game.actors[i].box[2] == this.box[0]) {
										Game.actors[i].rootPart.setSeq(1);
										break;
									}
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			case 11: {
				// The fighter checks run while the timer is not negative, outside state 1 and only
				// for unflipped actors.
				if (this.timer >= 0 && this.state != 1 && (this.flags & 0x10) == 0) {
					boolean inside = false;
					int ringSeq = 5;
					for (int i = 0; i < 4; i++) {
						if (Game.fighterSlots[i] != -1) {
							boolean hit = false;
							Fighter fighter = (Fighter) Game.findActorBySlot(Game.fighterSlots[i]);
							boolean touching = touches(fighter);
							// Outside state 11, a touching fighter with anim flag 16 is pulled to
							// posX. In state 11, or while the timer runs, a touching fighter that
							// has just jumped or fallen is hit.
							if (this.state != 11 && touching && fighter.hasAnimFlag(16)) {
								fighter.setPosition(this.posX << 8, fighter.posY << 8);
								hit = true;
							} else if (touching && fighter.fromJumpOrFall && (this.state == 11 || this.timer > 0)) {
								hit = true;
							}
							if (hit) {
								// The death frame is column 1 of the fighter's row in deathFrames.
								fighter.die(Fighter.deathFrames[fighter.kind][1]);
								this.rootPart.setSeq(1);
								ringSeq = 6;
								if (fighter != Fighter.player) {
									Game.playSound(7);
								}
							}
							if (touching && this.state == 11) {
								if (fighter.isDead() && ringSeq == 5) {
									ringSeq = 6;
								}
								inside = true;
							}
						}
					}
					// A ring part is added while a fighter stands inside in state 11, and removed
					// when nobody does; removal releases its slot and lowers partCount.
					if (inside && this.parts != null && this.partCount <= 1) {
						Sprite ring = addPart();
						ring.setSeq(ringSeq);
						ring.kind = 15;
						ring.setPos(this.posX, this.posY);
						ring.addFlag(19);
						ring.anim = this.rootPart.anim;
					} else if (!inside && this.parts != null && this.partCount > 1) {
						Game.releaseSlot(this.parts[1].id);
						this.partCount--;
					}
				}
				if (!isBusy()) {
					if (this.state != 0) {
						widenBox();
					}
					switch (this.state) {
						case 0: {
							// timer -1 keeps the fighter checks off until a fighter comes within
							// range.
							this.timer = -1;
							this.rootPart.setSeq(2);
							this.state = 10;
							offsetBounds(0, 0);
							break;
						}
						case 10:
							// Wait for a fighter to enter range
							if (findTargetAt(288) != null) {
								if ((this.flags & 0x10) == 0) {
									this.timer = 24;
									setAnim(3, 0, 11);
									Game.playSfx(4);
								}
							}
							break;
						case 11: {
							// With nobody in range the 24-update timer runs down to a reload;
							// anyone in range starts it again.
							if (findTargetAt(288) == null) {
								this.timer--;
								if (this.timer == 0) {
									startReload();
								}
								break;
							}
							this.timer = 24;
							break;
						}
						default:
							break;
					}
				}
				break;
			}
			case 12: {
				// The player counts as level when its posY is within 5 of posY - 16. Then the away
				// count resets, and an idle timer starts from extra[0] times 24 over 1000, rounded
				// and at least 1: 1000 gives 24 and 10 gives 1.
				if (Math.abs(Fighter.player.posY - this.posY + 16) <= 5) {
					this.counter = 0;
					if (this.timer == -1) {
						this.timer = (getExtra(0) * 24 + 500) / 1000;
						if (this.timer <= 0) {
							this.timer = 1;
						}
					}
				} else if (this.timer != -1) {
					// After more than 84 updates away, a running trap lets go of its ball and the
					// timer stops.
					this.counter++;
					if (this.counter > 84) {
						if (this.state == 11) {
							releaseBall();
						}
						this.timer = -1;
					}
				}
				// Hit the fighters in reach
				if ((this.rootPart.seq == 4 || this.rootPart.seq == 0) && this.state != 1) {
					for (int i = 0; i < 4; i++) {
						if (Game.fighterSlots[i] != -1) {
							Fighter fighter = (Fighter) Game.findActorBySlot(Game.fighterSlots[i]);
							int dx = this.posX - fighter.posX;
							int reach;
							if (fighter.hasAnimFlag(Integer.MIN_VALUE)) {
								// dx is posX minus the fighter's x. On a ladder, reach is 30 to
								// the right and 9 to the left; otherwise 20 to the right and 6 to
								// the left. The fighter must also be on row alignY(posY - 16).
								reach = dx <= 0 ? 30 : 9;
							} else {
								reach = dx > 0 ? 6 : 20;
							}
							if (Math.abs(dx) < reach && fighter.getGroundY() == alignY(this.posY - 16) && !fighter.isDead()) {
								fighter.die(Fighter.deathFrames[fighter.kind][2]);
								if (fighter != Fighter.player) {
									Game.playSound(7);
									((Actor) fighter).setAction(11);
								} else {
									// The player is first put on the ground below it, and flag
									// 0x40000000 makes pickFlyAction choose action 15 from then
									// on.
									int groundY = scanDown(Game.player.posX, Game.player.posY, 6);
									Game.player.setPosition(Game.player.posX << 8, groundY << 8);
									this.flags |= 0x40000000;
									pickFlyAction();
								}
								// The first hit arms the trap, which switches it to the alternate
								// sequences and queues sequence 6.
								if (!this.armed) {
									this.armed = true;
									this.rootPart.nextSeq = 6;
								}
							}
						}
					}
				}
				if (!isBusy()) {
					switch (this.state) {
						case 0: {
							this.collisionFlags &= ~0x10;
							// The box is the frame box of sequence 3, widened 5 to the left and 10
							// to the right.
							setBoxFromFrame(this.rootPart.anim, 3, 0);
							this.box[0] -= 5;
							this.box[2] += 10;
							this.timer = -1;
							this.counter = 0;
							this.armed = false;
							this.state = 10;
							this.rootPart.setSeq(7);
							// Mode 12 claims only the tile at posX.
							claimTiles(1, 3869, true);
							Sprite ball = addPart();
							ball.setSeq(1);
							ball.kind = 10;
							ball.setPos(this.posX, this.posY);
							ball.addFlag(19);
							ball.anim = this.rootPart.anim;
							break main;
						}
						case 1:
							if ((this.flags & 0x200000) != 0) {
								releaseTiles(1, true);
							}
							break main;
						case 10:
							setAction(9);
							// When the timer reaches zero the trap fires: 12 more updates,
							// findable by others, and an animation into state 12.
							if (this.timer > 0 && --this.timer == 0) {
								this.timer = 12;
								this.collisionFlags |= 0x10;
								setAnim(this.armed ? 4 : 0, this.armed ? 6 : 3, 12);
								Game.playSfx(3);
								pickFlyAction();
							}
							break main;
						case 11:
							break;
						case 12: {
							// State 12 lasts one update; both 12 and 11 then fall through to the
							// countdown below, so the ball is released 12 updates after the firing
							// animation ends.
							pickFlyAction();
							this.state = 11;
							break;
						}
						default:
							break main;
					}
					this.timer--;
					if (this.timer == 0) {
						releaseBall();
					}
				}
				break;
			}
			case 13: {
				if (!isBusy()) {
					if (this.state != 0) {
						widenBox();
					}
					if ((Game.worldFlags & 2) != 0 && (this.flags & 0x200000) != 0) {
						releaseTiles(1, false);
						claimTiles(1, 3864, false);
						Game.worldFlags &= ~1;
					}
					switch (this.state) {
						case 0: {
							this.timer = -1;
							// Flipped actors of kinds other than 8 and 12 start triggered (counter
							// 1) and fire their targets at once when extra[0] is 0.
							if ((this.flags & 0x10) != 0 && this.kind != 8 && this.kind != 12) {
								this.counter = 1;
								if (getExtra(0) == 0) {
									triggerTargets();
								}
								this.state = 10;
							} else {
								this.counter = (this.flags & 0x10) != 0 && (this.kind == 8 || this.kind == 12) ? 1 : 0;
								this.rootPart.setSeq(2);
								this.state = 11;
							}
							offsetBounds(8, 0);
							claimTiles(1, 3864, false);
							// Only untriggered actors get the mark part; kinds 8 and 12 always use
							// palette 0, the others palette 0 or 1 by extra[0].
							if (this.counter == 0) {
								Sprite mark = addPart();
								mark.setSeq(0);
								mark.kind = 10;
								mark.setPos(this.posX, this.posY);
								mark.addFlag(19);
								mark.anim = Game.getAnimation(4);
								mark.setPalette((this.kind != 8 && this.kind != 12 ? getExtra(0) : 0) == 0 ? 0 : 1);
							}
							// Kinds 8 and 12 keep a sequence index in extra[0] and lock it until
							// they fire.
							if ((this.kind == 8 || this.kind == 12) && this.counter == 0) {
								int event = Game.findSeq(getExtra(0));
								setExtra(0, event);
								Game.lockSeq(event);
							}
							tryPlaceMarker();
							break;
						}
						case 1:
							if ((this.flags & 0x200000) != 0) {
								releaseTiles(1, false);
							}
							break;
						case 10: {
							if (this.parts[1] != null && this.parts[1].getFadeLevel() == 255) {
								this.parts[1].fadeRange(255, 38, 12);
							}
							// Once nobody is near or touching a marker, the actor blinks back into
							// state 11; with extra[0] 0 it first advances its targets and blinks
							// only if the last one did.
							if (findNearbyFighter() == null && !isTouchingMarker(Fighter.player)
									&& !((this.flags & 0x10) != 0 && this.kind != 8 && this.kind != 12)) {
								if (getExtra(0) == 0) {
									if (applyToTargets(2)) {
										startBlink();
									}
									break;
								}
								startBlink();
							}
							break;
						}
						case 11:
							// An untriggered actor fades its mark back in once its timer has run
							// out.
							if (this.counter == 0) {
								this.timer--;
								if (this.timer <= 0 && this.parts[1].getFadeLevel() == 38) {
									this.parts[1].fadeRange(38, 255, 12);
								}
							}
							this.flags &= ~0x100;
							// A fighter in the box or on a marker of this actor sets it off.
							if (findNearbyFighter() == null && !isTouchingMarker(Fighter.player)) {
								break;
							}
							explode();
							break;
						default:
							break;
					}
				}
				break;
			}
			case 14: {
				// Mode 14 never draws, since flag 4 is cleared on every update.
				this.flags &= ~4;
				if (this.state == 0) {
					if (getExtra(2) == 3) {
						short required = getExtra(5);
						int keys = 0;
						int index = 0;
						// Bits 1 to 16 of extra[5] pick entries 0 to 4 of the key and item masks:
						// a value of 5 (bits 1 and 4) combines entries 0 and 2.
						for (int bit = 1; bit <= 16; bit <<= 1) {
							if ((required & bit) != 0) {
								keys |= Game.keyMasks[index];
							}
							index++;
						}
						this.counter = keys;
						int items = 0;
						index = 0;
						for (int bit = 1; bit <= 16; bit <<= 1) {
							if ((required & bit) != 0) {
								items |= Game.itemMasks[index];
							}
							index++;
						}
						this.action = items;
					}
					short width = getExtra(0);
					short height = getExtra(1);
					// extra[0] and extra[1] are the zone's width and height. The position moves to
					// the bottom centre, so a zone at (100, 50) of size 40 by 20 has posX 120 and
					// posY 70.
					setBox(this.box, this.posX, this.posY, this.posX + width, this.posY + height);
					this.posX += width >> 1;
					this.posY += height;
					short event;
					if ((event = getExtra(3)) >= 0) {
						int resolved = Game.findSeq(event);
						setExtra(3, resolved);
						Game.lockSeq(resolved);
					}
					this.state = 4;
					break;
				}
				boolean trigger = false;
				int playerX = Game.player.posX;
				// The player is tested by a single point at its vertical centre.
				int playerY = Game.player.posY - (((Actor) Game.player).getHeight() >> 1);
				boolean inside = this.box[0] <= playerX && this.box[2] >= playerX && this.box[1] <= playerY
						&& this.box[3] >= playerY;
				if (this.state == 7) {
					// State 7 is the cooldown after firing; the sequence is locked again only once
					// nothing is pending.
					if (--this.timer <= 0 && !Game.hasPending()) {
						Game.lockSeq(getExtra(3));
						this.state = 4;
						this.flags &= ~0x100;
					}
					break;
				}
				// Type 0 fires on leaving, 1 on entering, and 2 every update inside. Type 3 fires
				// inside when currentAction is 49 and the keys check passes; it also hands items over on
				// entry and takes them back on exit.
				short triggerType = getExtra(2);
				if (inside) {
					switch (triggerType) {
						case 1:
							trigger = !this.playerInside;
							break;
						case 2:
							trigger = true;
							break;
						case 3:
							if (!this.playerInside) {
								Fighter.player.addLock(this.counter);
							}
							trigger = Fighter.player.currentAction == 49 && Game.isHeld(this.action);
							break;
						default:
							break;
					}
				} else if (triggerType == 0) {
					trigger = this.playerInside;
				} else if (triggerType == 3 && this.playerInside) {
					Fighter.player.clearLock(this.counter);
				}
				this.playerInside = inside;
				// Kind 55 warps and goes on; other kinds wait while something is pending.
				// playerInside is already updated, so an entry or exit edge that meets a pending
				// state is not seen again.
				if (trigger && !Game.player.isDead()) {
					if (this.kind == 55) {
						Game.triggerWarp();
					} else if (Game.hasPending()) {
						break;
					}
					Game.setTileFlag(getExtra(3), false);
					this.state = 7;
					short delay = getExtra(4);
					int frames;
					// The delay is scaled by 24 over 1000 with rounding, so delays under 21 give
					// no wait: 20 gives 0 and 21 gives 1. A negative delay queues action 32.
					if ((frames = (delay * 24 + 500) / 1000) > 0) {
						this.timer = frames;
						this.flags |= 0x100;
						break;
					}
					if (delay < 0) {
						Game.queueAction(this, -1, 32);
					}
				}
				break;
			}
			case 15:
				updateGear();
				break;
			case 16: {
				if (!isBusy()) {
					switch (this.state) {
						case 0: {
							if ((this.flags & 4) != 0) {
								// Mode 16 claims solid tiles only when it is drawn (flag 4).
								claimTiles(2, 3864, true);
							}
							this.state = 4;
							break;
						}
						case 1:
							if ((this.flags & 0x200000) != 0) {
								releaseTiles(2, true);
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			default:
				break;
		}
		flushPending();
		maskActionFlags();
	}

	public final void promoteState() {
		// Sends an idle mode-8 actor through state 17, which clears 0x100 on its next update.
		if (this.mode == 8 && this.state == 4) {
			this.state = 17;
		}
	}

	/**
	 * Applies the actor's motion and collisions.
	 */
	private void applyPhysics() {
		if (hasMotion()) {
			hitFlags = 0;
			// Incrementally adjust the speed
			if ((this.flags & 0x80000) != 0) {
				this.motion[2] += this.motion[0];
				this.motion[2] = GameCore.clamp(this.motion[2], this.motion[6], this.motion[7]);
				this.motion[3] += this.motion[1];
				this.motion[3] = GameCore.clamp(this.motion[3], this.motion[8], this.motion[9]);
			}
			resolveMovement();
			// The swept push is used only when the sweep is enabled and collisionFlags 0x40 is
			// clear; the statics are zeroed before moving.
			boolean useResolved = (this.collisionFlags & 0x1000000) != 0 && (this.collisionFlags & 0x40) == 0;
			int vx = useResolved ? pushX : this.motion[2];
			int vy = useResolved ? pushY : this.motion[3];
			pushY = 0;
			pushX = 0;
			moveBy(vx, vy);
		}
	}

	/**
	 * Sets the actor action and moves its slot.
	 */
	private void setAction(int value) {
		// Setting the same action again keeps the slot. Otherwise the old action slot is freed and
		// a new one allocated, and the root part's slot is moved only if it had one.
		if (this.action == value) {
			return;
		}
		if (this.actionSlot >= 0) {
			Game.freeSlot(this.slot, 1, this.actionSlot);
		}
		this.action = value;
		this.actionSlot = Game.allocSlot(1, this.action, this.slot);
		this.rootPart.kind = value;
		if (this.rootPart.slot != -1) {
			this.rootPart.slot = this.actionSlot;
		}
	}

	/**
	 * Draws the actor to the canvas.
	 */
	void draw() {
		// Only actors with flag 4 are drawn, and only once drawDelay is 0 or below; kind 24 is
		// drawn only while showSprites is set.
		if (this.drawDelay <= 0 && (this.flags & 4) != 0) {
			if (this.kind == 24 && !Game.showSprites) {
				return;
			}
			if (this.rootPart == null || this.rootPart.anim == null) {
				return;
			}
			// Flag 0x2000 draws the render box, or the box when there is none, and mode 5 draws
			// nothing more.
			if ((this.flags & 0x2000) != 0) {
				Game.drawBox(this.renderBox != null ? this.renderBox : this.box);
			}
			if (this.mode == 5) {
				return;
			}
			int x = this.posX;
			int y = this.posY;
			// Convert to screen coordinates
			if ((this.flags & 0x400) == 0) {
				int viewX = Game.getViewX();
				int viewY = Game.getViewY();
				// World to screen: with viewX 500, posX 520 becomes 520 - 380 = 140; y gets the
				// same shift from viewY - 144 plus 16.
				x -= viewX - 120;
				y = y - (viewY - 144) + 16;
			}
			int direction;
			// A non-negative attribute 6 sets the root part's palette.
			if ((direction = readAttr(6)) >= 0) {
				this.rootPart.setPalette(direction);
			}
			this.rootPart.paint(GameCore.screenGraphics, x, y, false);
		}
	}

	/**
	 * Runs the shared states.
	 * @return true if the actor's own update should be skipped
	 */
	private boolean isBusy() {
		switch (this.state) {
			case 3:
			case 4:
				return true;
			// Switch state once the animation has finished
			case 5:
				// State 5 holds until the root animation finishes and then takes nextState, which
				// setAnim stored.
				if (this.rootPart.isFinished()) {
					this.state = this.nextState;
				}
				return true;
			// Move along the path
			case 8: {
				// Clearing collisionFlags means path motion never sweeps against tiles or actors.
				this.collisionFlags = 0;
				applyPhysics();
				loadSeqState(this.pathIndex);
				int targetX = curSequence[1] << 8;
				int targetY = curSequence[2] << 8;
				// Overshoot is judged on the axis with the larger distance left, from the position
				// the next step would reach.
				int remainX = targetX - (this.motion[4] + this.motion[2]);
				int remainY = targetY - (this.motion[5] + this.motion[3]);
				boolean overshoot;
				if (Math.abs(remainX) < Math.abs(remainY) && (this.collisionFlags & 1) == 0) {
					overshoot = this.motion[3] > 0 && remainY < 0 || this.motion[3] < 0 && remainY > 0;
				} else {
					overshoot = this.motion[2] > 0 && remainX < 0 || this.motion[2] < 0 && remainX > 0;
				}
				if (overshoot) {
					// On overshoot the velocity is set so that, once applyPhysics adds the
					// acceleration, the next step lands on the target. With target 25600, position
					// 25000 and acceleration 100, the velocity becomes 500 and then 600, exactly
					// enough, if the limits allow it.
					this.motion[2] = targetX - this.motion[4] - this.motion[0];
					this.motion[3] = targetY - this.motion[5] - this.motion[1];
				}
				// Proceed to the next step once reached
				if (this.posX << 8 == targetX && this.posY << 8 == targetY) {
					loadSeqState(this.pathIndex);
					int pauseType = curSequence[4];
					int pauseTime = curSequence[5];
					switch (pauseType) {
						case 1: {
							this.rootPart.setSeq(this.pendingParams[3]);
							// Pause type 1 shows the pause sequence and waits the scaled pause
							// length; other types go straight to the next step.
							this.timer = (pauseTime * 24 + 500) / 1000;
							this.state = 9;
							break;
						}
						default:
							startSeqStep(curSequence[3]);
							break;
					}
				}
				return true;
			}
			// Pause on the path
			case 9: {
				loadSeqState(this.pathIndex);
				switch (curSequence[4]) {
					case 1:
						this.timer--;
						if (this.timer <= 0) {
							startSeqStep(curSequence[3]);
						}
						break;
					default:
						break;
				}
				return true;
			}
			default:
				// Any other state lets the mode code run.
				return false;
		}
	}

	/**
	 * Plays an animation then sets a next state.
	 */
	private void setAnim(int animId, int seqId, int nextState) {
		// State 5 makes isBusy wait for this animation to finish before moving to nextState.
		this.rootPart.setSeq(animId, seqId);
		this.nextState = nextState;
		this.state = 5;
	}

	/**
	 * Returns true if the fighter is inside the actor's box.
	 */
	private boolean touches(Fighter fighter) {
		return isInRange(this.box, fighter.posX, fighter.posY, ((Actor) fighter).getWidth());
	}

	/**
	 * Returns the first fighter inside the actor's box.
	 */
	private Fighter findNearbyFighter() {
		// Only the four fighter slots are checked; in mode 13, touching a dead fighter other than
		// the player also removes the links.
		for (int i = 0; i < 4; i++) {
			if (Game.fighterSlots[i] != -1) {
				Fighter fighter = (Fighter) Game.findActorBySlot(Game.fighterSlots[i]);
				if (touches(fighter)) {
					if (fighter != Game.player && fighter.isDead() && this.mode == 13) {
						removeLinked();
					}
					return fighter;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if the fighter's target tile is a marker of this actor.
	 */
	private boolean isTouchingMarker(Fighter fighter) {
		int marker;
		// The fighter's target tile must be an odd marker owned by this actor's slot, and the
		// fighter must have anim flag Integer.MIN_VALUE.
		if (fighter.targetIndex != -1
				&& ((marker = Game.tileValueAt(fighter.targetIndex & 0xffff, fighter.targetIndex >> 16 & 0xffff)) & 1) != 0
				&& marker != 255 && slotValue(marker, 1) == this.slot && fighter.hasAnimFlag(Integer.MIN_VALUE)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the fighter's target tile is on top of the actor.
	 */
	private boolean isStandingOn(Fighter fighter) {
		if (fighter.targetIndex != -1) {
			int tileX = fighter.targetIndex & 0xffff;
			int tileY = fighter.targetIndex >> 16 & 0xffff;
			int firstX = this.box[0] / 16;
			int lastX = this.box[2] / 16;
			// The target tile must be in the row holding box bottom - 8 and within the box's
			// columns, with the same anim flag.
			if (tileY == (this.box[3] - 8) / 16 && firstX <= tileX && lastX >= tileX && fighter.hasAnimFlag(Integer.MIN_VALUE)) {
				return true;
			}
		}
		return false;
	}

	public static void activate(int id) {
		Actor actor = Game.findActor(id, true);
		// Unlike the other lookups by id, this one does not check for null.
		actor.state = 19;
		Game.queueAction(actor, -1, 16);
	}

	private void initFromPath() {
		// extra[0] must already be a step index, which mode 2's first update ensures.
		short path = getExtra(0);
		loadSeqState(path);
		setPosition(curSequence[1] << 8, curSequence[2] << 8);
		this.pathIndex = path;
		// Path type 1 waits idle unless flipped, in which case it falls into type 0 and waits for
		// the screen in state 19; type 2 starts at once in state 20.
		switch (getExtra(2)) {
			case 1:
				if ((this.flags & 0x10) == 0) {
					this.state = 4;
					return;
				}
			case 0: {
				this.state = 19;
				break;
			}
			case 2: {
				this.rootPart.setSeq(4);
				this.state = 20;
				return;
			}
			default:
				break;
		}
	}

	public static void startRunById(int id) {
		Actor actor;
		if ((actor = Game.findActor(id, true)) != null) {
			actor.startRun();
		}
	}

	public static void startRetreatById(int id) {
		Actor actor;
		if ((actor = Game.findActor(id, true)) != null) {
			actor.startRetreat();
		}
	}

	private boolean tryAdvance() {
		// Returns true when it has started, is already at its bottom limit, or is already
		// advancing; a part moving the other way gives false.
		if (!isOnGround()) {
			if (!isAtFloor() && this.state != 12) {
				return false;
			}
			return true;
		}
		short index = getExtra(0);
		// The step period divides the table speed by the frame height minus one: speed 96 with
		// height 17 gives 6.
		this.timer = Game.durationTable[index];
		Game.getFrameBox(this.rootPart.anim, this.rootPart.seq, 0);
		this.counter = Game.speedTable[index] / ((Game.frameBox[3] << 4) / 16 - 1);
		this.state = 12;
		this.flags |= 0x100;
		return true;
	}

	private void setTarget(Actor target, int role) {
		// role is 0 for a run and 1 for a retreat.
		this.target = target;
		this.pathIndex = role;
	}

	private boolean isOnGround() {
		// Also clamps the root part so it never rises above posY minus its clip height, then
		// reports whether it sits at that limit.
		short[] partBox = this.rootPart.clipBox;
		if (this.rootPart.y < this.posY - partBox[3]) {
			this.rootPart.y = this.posY - partBox[3];
		}
		if (this.rootPart.y <= this.posY - partBox[3]) {
			return true;
		}
		return false;
	}

	protected final boolean isAtFloor() {
		// Also clamps the root part so it never falls below posY, then reports whether it sits
		// there.
		if (this.rootPart.y > this.posY) {
			this.rootPart.y = this.posY;
		}
		if (this.rootPart.y >= this.posY) {
			return true;
		}
		return false;
	}

	private void startRun() {
		// A part already at its top limit just goes idle.
		if (isOnGround()) {
			this.state = 4;
			return;
		}
		spawnDust(false);
		this.counter = 1;
		this.timer = 1;
		// The sound plays only when the run is new, not when it is restarted while running.
		if (this.state != 13) {
			Game.playSfx(0);
		}
		this.state = 13;
		this.flags |= 0x100;
		if (this.target != null && this.pathIndex == 1) {
			this.target.resetTimer();
		}
	}

	private void startRetreat() {
		// A part already at its bottom limit just goes inactive; flipped actors never retreat.
		if (isAtFloor()) {
			this.flags |= 0x8000;
			return;
		}
		if ((this.flags & 0x10) != 0) {
			return;
		}
		// Kind 54 will not retreat while a fighter is near the actor named in extra[5].
		if (this.kind == 54 && Game.findActor(getExtra(5), true).findNearbyFighter() != null) {
			return;
		}
		spawnDust(true);
		this.counter = 1;
		this.timer = 1;
		this.state = 12;
		this.flags |= 0x100;
		if (this.target != null && this.pathIndex == 0) {
			this.target.resetTimer();
		}
	}

	/**
	 * Shows an effect at the screen edge when the actor is off screen.
	 */
	private void spawnDust(boolean retreating) {
		// Only actors outside the 240-pixel view width get an edge marker, on the left edge (x 0)
		// or the right (x 240).
		if (!(this.posX >= GameCore.cameraX - 120 && this.posX <= GameCore.cameraX + 120)) {
			int left = GameCore.cameraX - 120;
			int x;
			int effect;
			if (this.posX < left) {
				x = 0;
				effect = retreating ? 8 : 6;
			} else {
				x = 240;
				effect = retreating ? 7 : 5;
			}
			Sprite dust = Game.spawnEffect(effect, x, this.posY - 48, 13, false);
			dust.clearFlags(1);
			dust.textHeight = 30;
			dust.setFlags(16384, 28672);
			dust.addFlag(8192);
		}
	}

	protected final void setActive(boolean active) {
		if (!active) {
			this.flags |= 0x8000;
			return;
		}
		this.flags &= ~0x8000;
	}

	protected final boolean isActive() {
		if ((this.flags & 0x8000) == 0) {
			return true;
		}
		return false;
	}

	protected final int heightAboveFloor() {
		if (this.rootPart == null) {
			return 0;
		}
		return this.posY - this.rootPart.y;
	}

	public boolean isFalling() {
		// More than 30 pixels between posY and the root part's y counts as falling; with no root
		// part the height is 0.
		if (heightAboveFloor() > 30) {
			return true;
		}
		return false;
	}

	/**
	 * Teleports the actor to the selected coordinates.
	 */
	public final void teleportTo(int destX, int destY) {
		// Sets bits 2 and 4. posX, posY and box move directly, while motion[4] and motion[5] are
		// not updated.
		this.flags |= 6;
		int x = destX - this.posX;
		int y = destY - this.posY;
		this.posX = destX;
		this.posY = destY;
		this.box[0] += x;
		this.box[2] += x;
		this.box[1] += y;
		this.box[3] += y;
		setAnim(1, 0, 22);
	}

	public static void wakeAt(int id) {
		Actor actor;
		if ((actor = Game.findActor(id, true)) != null) {
			actor.chooseDirection();
		}
	}

	public boolean isIdle() {
		if (this.state == 3) {
			return true;
		}
		return false;
	}

	private void chooseDirection() {
		// Placements up to 2 take state 13 and later ones state 12.
		if (getExtra(0) <= 2) {
			this.state = 13;
		} else {
			if (getExtra(0) <= 2) {
				return;
			}
			this.state = 12;
		}
		this.flags |= 0x100;
	}

	public static void setWaitById(int id, int delay) {
		Actor actor;
		if ((actor = Game.findActor(id, true)) != null) {
			// A delay of 0 or less dashes at once; otherwise state 18 counts the delay down.
			if (delay <= 0) {
				actor.startDash();
				return;
			}
			actor.timer = delay;
			actor.state = 18;
			actor.flags |= 0x100;
		}
	}

	private void markSecondary(boolean activate) {
		// Part 1 is shown by clearing flag 16777216, and can be given sequence 0 of animation 1
		// first.
		if (this.parts.length > 1 && this.parts[1] != null) {
			if (activate) {
				this.parts[1].setSeq(0, 1);
			}
			this.parts[1].clearFlags(16777216);
		}
	}

	private void startCharge() {
		// The charge sequence is 6 plus the facing, and its second argument depends on whether a
		// tile lies to the right.
		this.rootPart.setSeq(6 + this.counter, hasTileRight() ? 5 : 4);
		this.timer = 19;
		this.state = 14;
		this.nextState = 11;
		this.flags &= ~0x100;
		Game.spawnEffect(1, this.posX, this.posY, 13, false);
	}

	private void startDash() {
		// 16777988 is 0x1000304: the sweep with floor tiles, the player and other actors, but no
		// walls. Velocity and acceleration start at 512 (2 pixels) and the fall is capped at 12288
		// (48 pixels).
		this.collisionFlags = 16777988;
		this.motion[3] = 512;
		this.motion[1] = 512;
		setLimitsY(0, 12288);
		this.rootPart.setSeq(8 + this.counter);
		this.timer = 24;
		this.state = 14;
		this.nextState = 15;
		this.flags |= 0x100;
		Game.spawnEffect(2, this.posX, this.posY, 13, false);
		// Undoing widenBox here keeps the 8-pixel extensions out of the falling box.
		restoreBox();
	}

	private void startDrop() {
		this.collisionFlags = 16777988;
		this.motion[3] = 512;
		this.motion[1] = 512;
		setLimitsY(0, 12288);
		this.flags |= 0x100;
		restoreBox();
		this.state = 15;
	}

	private void startReload() {
		this.timer = -1;
		setAnim(4, 2, 10);
	}

	/**
	 * Returns the first fighter standing up to 288 pixels above the actor's box.
	 */
	private Fighter findTargetAt(int height) {
		for (int i = 0; i < 4; i++) {
			if (Game.fighterSlots[i] != -1) {
				Fighter fighter = (Fighter) Game.findActorBySlot(Game.fighterSlots[i]);
				// The height parameter is not read; the reach is always 288 above the box bottom,
				// with the fighter overlapping the box sideways.
				int range = 288;
				int x = fighter.posX;
				int y = fighter.posY;
				int width = ((Actor) fighter).getWidth();
				if (y <= this.box[3] && this.box[3] - y <= range && x + (width >> 1) >= this.box[0]
						&& x - (width >> 1) <= this.box[2]) {
					return fighter;
				}
			}
		}
		return null;
	}

	public final boolean isLocked() {
		if (this.rootPart != null) {
			// Sequences 6 and 3 count as locked, except during teardown.
			if (this.rootPart.seq != 6 && this.rootPart.seq != 3 || this.state == 1) {
				return false;
			}
			return true;
		}
		return false;
	}

	private void releaseBall() {
		// The delay from extra[1] is scaled like the others with a minimum of 1, and the actor
		// stops being findable by other actors.
		this.timer = (getExtra(1) * 24 + 500) / 1000;
		if (this.timer <= 0) {
			this.timer = 1;
		}
		this.collisionFlags &= ~0x10;
		setAnim(this.armed ? 5 : 2, 7, 10);
		Game.playSfx(2);
	}

	private void pickFlyAction() {
		// Action 13 is used while the player is to the right and the hit flag 0x40000000 is clear;
		// otherwise action 15.
		if ((this.flags & 0x40000000) == 0 && this.posX < Game.player.posX) {
			setAction(13);
			return;
		}
		setAction(15);
	}

	public static void triggerById(int id) {
		Actor actor;
		if ((actor = Game.findActor(id, true)) != null) {
			actor.triggerTargets();
		}
	}

	private void triggerTargets() {
		// extra[0] is passed as the command: 0 runs, 1 retreats and 2 advances the targets.
		applyToTargets(getExtra(0));
	}

	private int countTargets() {
		// The targets' ids are in extra[1] up to extra[count].
		switch (this.kind) {
			case 5:
			case 9:
				return 1;
			case 6:
			case 10:
				return 2;
			case 7:
			case 11:
				return 3;
			default:
				return 0;
		}
	}

	private boolean applyToTargets(int command) {
		if (this.kind != 8 && this.kind != 12) {
			int count = countTargets();
			for (int i = 0; i < count; i++) {
				Actor linked = Game.findActor(getExtra(i + 1), true);
				switch (command) {
					case 0:
						linked.startRun();
						linked.setTarget(this, 0);
						break;
					case 1:
						linked.startRetreat();
						linked.setTarget(this, 1);
						break;
					case 2: {
						// For an advance, only the last target's result is returned.
						if (i == count - 1) {
							return linked.tryAdvance();
						}
						linked.tryAdvance();
						break;
					}
					default:
						break;
				}
			}
		} else {
			// Kinds 8 and 12 fire once: counter marks them used, and they refuse while the player
			// is dead or something is pending. Here command is the sequence index from extra[0].
			if (this.counter != 0 || Game.player.isDead() || Game.hasPending()) {
				return false;
			}
			this.counter = 1;
			Game.queueAction(this, -1, 16);
			Game.setTileFlag(command, false);
			Game.playSfx(16);
		}
		return true;
	}

	private void explode() {
		triggerTargets();
		setAnim(0, 3, 10);
		this.timer = 48;
		// The effect depends on whether the tile under the right edge is in mask 0xa18.
		boolean special = (1 << Game.tileAt(this.box[2] / 16, (this.box[3] - 8) / 16) & 0xa18) != 0;
		Game.spawnEffect(special ? 4 : 3, this.posX, this.posY, 13, false);
		// Unflipped actors, and kinds 8 and 12, become busy with 0x100; flipped ones hide their
		// mark part.
		if (!((this.flags & 0x10) != 0 && this.kind != 8 && this.kind != 12)) {
			this.flags |= 0x100;
			return;
		}
		if (this.parts[1] != null) {
			this.parts[1].addFlag(16777216);
		}
	}

	private void resetTimer() {
		// Only an actor waiting in state 10 has its timer zeroed.
		if (this.state == 10) {
			this.timer = 0;
		}
	}

	private void startBlink() {
		setAnim(1, 2, 11);
		this.timer = 48;
	}

	private boolean tryPlaceMarker() {
		// The tile checked is the one above the row holding box bottom - 8 in the right column. A
		// type-7 tile there clips the root part to x 0 up to that column's left edge, so box[2]
		// 100 gives x 96.
		int tileX = this.box[2] / 16;
		int tileY = (this.box[3] - 8) / 16;
		tileY--;
		if ((1 << Game.tileAt(tileX, tileY) & 0x80) != 0) {
			int x = this.box[2] / 16 << 4;
			this.rootPart.setFlags(64, 112);
			this.rootPart.setBox(0, 16, x, 288);
			return true;
		}
		return false;
	}

	private boolean hasTileRight() {
		if (Game.tileAt(this.box[2] / 16 + 1, (this.box[3] - 8) / 16) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Widens the box towards open sides.
	 */
	private void widenBox() {
		// The box is only changed when the world changed. It is restored first so repeated calls
		// do not add up, then each side next to an empty tile is widened by 8.
		if ((Game.worldFlags & 3) != 0) {
			restoreBox();
			if (Game.tileAt(this.box[0] / 16 - 1, (this.box[3] - 8) / 16) == -1) {
				this.box[0] -= 8;
				this.widenFlags |= 1;
			}
			if (!hasTileRight()) {
				this.box[2] += 8;
				this.widenFlags |= 2;
			}
		}
	}

	private void restoreBox() {
		if ((this.widenFlags & 1) != 0) {
			this.box[0] += 8;
		}
		if ((this.widenFlags & 2) != 0) {
			this.box[2] -= 8;
		}
		this.widenFlags = 0;
	}

	private void removeLinked() {
		short linkType = getExtra(0);
		if (this.kind != 8 && this.kind != 12) {
			// With extra[0] equal to 1 only this actor is removed; otherwise each target in
			// extra[1] onward is queued too.
			if (linkType == 1) {
				Game.queueAction(this, -1, 16);
				return;
			}
			Game.queueAction(this, -1, 16);
			int count = countTargets();
			for (int i = 0; i < count; i++) {
				Game.queueAction(null, getExtra(i + 1), 16);
			}
		}
	}

	private void updateGear() {
		if (isBusy()) {
			return;
		}
		switch (this.state) {
			case 0: {
				this.state = 22;
				if (this.parts.length > 1) {
					Sprite newPart = addPart();
					// Kind 38 uses sequence 4 and sits 5 pixels lower; other kinds use twice
					// attribute 6.
					newPart.setSeq(this.kind == 38 ? 4 : readAttr(6) << 1);
					newPart.kind = 15;
					newPart.setPos(this.posX, this.posY + (this.kind == 38 ? 5 : 0));
					newPart.addFlag(19);
					newPart.anim = Game.getAnimation(21);
					return;
				}
				break;
			}
			case 22: {
				Fighter fighter;
				// The player is not grabbed while something is pending, while it is on a ladder,
				// or while its currentAction is 30 or 4.
				if ((fighter = findNearbyFighter()) == Game.player
						&& (Game.hasPending() || fighter.hasAnimFlag(Integer.MIN_VALUE) || fighter.currentAction == 30 || fighter.currentAction == 4)) {
					fighter = null;
				}
				// A living fighter found near gets flag 4 and makes this actor the grabber; when
				// the grip ends, only the actor that held it clears grabber.
				if (fighter != null && !fighter.isDead()) {
					fighter.addFlag(4);
					if (fighter == Game.player) {
						Game.sendSignal(8192);
					} else {
						Game.sendSignal(-1);
					}
					grabber = this;
					return;
				}
				if (grabber == this) {
					grabber = null;
					Game.sendSignal(-1);
				}
				break;
			}
			case 23: {
				// Follow the holder's hand
				Fighter holder = (Fighter) this.target;
				// The actor is released with flag 0x1000 once the holder leaves currentAction 22 or 23.
				if (holder.currentAction != 23 && holder.currentAction != 22) {
					this.flags |= 0x1000;
					break;
				}
				// effectOffsets holds an x, y pair for each frame of the holder's root part; the
				// pair 127, 127 or any sequence but 16 hides this actor.
				int index = holder.rootPart.frame << 1;
				int offsetX = Fighter.effectOffsets[index];
				short offsetY = Fighter.effectOffsets[index + 1];
				boolean hidden = offsetX == 127 && offsetY == 127;
				if (holder.rootPart.seq != 16) {
					hidden = true;
				}
				// Facing left mirrors the x offset and the drawing.
				if (holder.facing == -1) {
					offsetX = -offsetX;
				}
				if (hidden) {
					this.rootPart.addFlag(16777216);
					break;
				}
				setPosition(offsetX + holder.posX << 8, offsetY + holder.posY << 8);
				setFlip(holder.facing == -1);
				this.rootPart.clearFlags(16777216);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Attaches the actor to the given holder.
	 */
	public final void attachTo(Actor holder) {
		this.target = holder;
		// The next sequence is the held form.
		this.rootPart.setSeq(this.rootPart.seq + 1);
		setAction(13);
		// A holder with a clip box shares it, so both are clipped the same way.
		if (holder.rootPart.hasFlag(64)) {
			this.rootPart.setFlags(64, 112);
			short[] holderBox = holder.rootPart.clipBox;
			this.rootPart.setBox(holderBox[0], holderBox[1], holderBox[2], holderBox[3]);
		}
		this.state = 23;
		if (holder == Game.player) {
			Game.sendSignal(-1);
		}
		if (this.parts.length > 1 && this.parts[1] != null) {
			this.parts[1].addFlag(16777216);
		}
		// Placing it right away stops the actor from showing at its old spot for one update.
		updateGear();
	}

	/**
	 * Collects the actor and applies its effect.
	 * @return true if the player was hurt
	 */
	public final boolean acceptItem(int reason) {
		boolean hurt = false;
		// Only reason 0 applies the kind's effect; any reason ends the actor in state 3, queues
		// action 32 and clears grabber.
		if (reason == 0) {
			int sound = 14;
			boolean result;
			switch (this.kind) {
				case 28:
					Game.setStat(1, Game.getStat(1) + 1);
					Game.dirtyFlags |= 1;
					Game.playSfx(sound);
					result = false;
					break;
				case 29: {
					int count = Game.getStat(2) + 1;
					Game.setStat(2, count);
					Game.setStat(1, count);
					Game.counters[2]++;
					Game.dirtyFlags |= 1;
					// A sound plays when the adjusted count reaches exactly 12.
					if (Game.counters[2] - Game.sumSlots(Game.lastIndex, Game.lastSlot) + Game.sumFlags(14, Game.lastSlot) == 12) {
						Game.playSound(8);
					}
					Game.playSfx(sound);
					result = false;
					break;
				}
				case 30:
					// Kind 30 hurts the player and is the only case that returns true.
					Game.player.takeDamage(1, 3);
					if (!Game.player.isDead()) {
						Game.player.changeAction(7);
					}
					result = true;
					break;
				case 31:
					if (Game.getStat(5) == 1) {
						Game.playSound(6);
					}
					// Kind 31 toggles stat 5 between 0 and 1.
					Game.setStat(5, Game.getStat(5) == 0 ? 1 : 0);
					Game.playSfx(sound);
					result = false;
					break;
				case 32:
					Game.playSound(4);
					Game.setStat(4, 240);
					Game.playSfx(sound);
					result = false;
					break;
				case 38: {
					sound = 16;
					this.rootPart.addFlag(16777216);
					Game.setStat(0, 1);
					Game.player.consumeFlag(65536);
					Game.sendSignal(-1);
					short event;
					if ((event = getExtra(0)) >= 0) {
						int resolved = Game.findSeq(event);
						// The tile flag changes only when nothing is pending, otherwise it is
						// skipped.
						if (!Game.hasPending()) {
							Game.setTileFlag(resolved, false);
						}
					}
					Game.playSfx(sound);
					result = false;
					break;
				}
				case 50: {
					sound = 16;
					this.rootPart.addFlag(16777216);
					Game.setStat(7, 1);
					short event;
					if ((event = getExtra(0)) >= 0) {
						int resolved = Game.findSeq(event);
						if (!Game.hasPending()) {
							Game.setTileFlag(resolved, false);
						}
					}
					Game.playSfx(sound);
					result = false;
					break;
				}
				default:
					Game.playSfx(sound);
					result = false;
					break;
			}
			hurt = result;
		}
		this.state = 3;
		Game.queueAction(this, -1, 32);
		grabber = null;
		return hurt;
	}

	/**
	 * Returns true if the last collision check found no floor.
	 */
	public static boolean noGroundBelow() {
		// hitFlags is shared by all actors, so this is only meaningful straight after applyPhysics
		// on the same actor.
		if ((hitFlags & 8) == 0) {
			return true;
		}
		return false;
	}

	public final short[] getRenderBox() {
		if (this.renderBox == null) {
			return this.box;
		}
		return this.renderBox;
	}

	protected final void setSize(int width, int height) {
		// Keeps the bottom fixed and spreads the width change over both sides. Odd changes round
		// down: width 17 to 20 moves each side by 1 and gives 19, and a change of -3 moves each
		// side by -2.
		int diffX = width - getWidth();
		int diffY = height - getHeight();
		this.box[0] -= diffX >> 1;
		this.box[1] -= diffY;
		this.box[2] += diffX >> 1;
	}

	private void offsetBounds(int x, int y) {
		this.box[0] += x;
		this.box[1] += y;
		this.box[2] += x;
		this.box[3] += y;
	}

	/**
	 * Sets the render box from the current frame.
	 */
	protected final void updateHitBox() {
		if (this.renderBox == null) {
			this.renderBox = new short[4];
		}
		Sprite part = this.rootPart;
		// The frame box is made relative to the animation's box origin. When flipped it is
		// mirrored around posX: left -4 with width 20 becomes -16, so pos-4 to pos+16 turns into
		// pos-16 to pos+4.
		Game.getFrameBox(part.anim, part.seq, part.frame);
		int left = Game.frameBox[0];
		int top = Game.frameBox[1];
		int originX = part.anim.getBoxX(part.seq, part.frame);
		int originY = part.anim.getBoxY(part.seq, part.frame);
		int offsetX = left - originX;
		int offsetY = top - originY;
		if ((part.drawFlags & 1) != 0) {
			offsetX = -(Game.frameBox[2] + offsetX);
		}
		this.renderBox[0] = (short) (offsetX + this.posX);
		this.renderBox[1] = (short) (offsetY + this.posY);
		this.renderBox[2] = (short) (this.renderBox[0] + Game.frameBox[2]);
		this.renderBox[3] = (short) (this.renderBox[1] + Game.frameBox[3]);
	}

	private int getWidth() {
		return this.box[2] - this.box[0];
	}

	private int getHeight() {
		return this.box[3] - this.box[1];
	}

	static boolean isSpecialMode(int mode) {
		if (mode != 3 && mode != 4) {
			return false;
		}
		return true;
	}

	public final void setFlip(boolean flipped) {
		if (flipped) {
			this.rootPart.drawFlags |= 1;
			return;
		}
		this.rootPart.drawFlags &= ~1;
	}

	protected final void clearActionFlags() {
		this.actionFlags = 0;
	}

	protected final void maskActionFlags() {
		// Bit 0x10000 is the only action flag that outlasts an update.
		this.actionFlags &= 0x10000;
	}

	protected final boolean consumeFlag(int flag) {
		// Reading clears the flag, so each signal is seen once.
		boolean result = (this.actionFlags & flag) != 0;
		this.actionFlags &= ~flag;
		return result;
	}

	protected final boolean hasFlag(int flag) {
		if ((this.actionFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	protected final void addFlag(int flag) {
		this.actionFlags |= flag;
	}

	static void allocateFrames(int frames) {
		// Five shorts per frame; loadFrame must not be called more than frames times.
		frameTable = new short[frames * 5];
		frameCount = 0;
	}

	/**
	 * Clears the frame table.
	 */
	static void freeFrames() {
		frameTable = null;
		frameCount = 0;
	}

	/**
	 * Reads a frame of little-endian values into the table.
	 * @return the index of the new frame
	 */
	static int loadFrame(byte[] data, int index) {
		int offset = frameCount * 5;
		for (int i = 0; i < 5; i++) {
			// Each value is two bytes, low byte first: 0x34 then 0x12 gives 0x1234.
			frameTable[offset + i] = (short) (data[index + (i << 1)] & 0xff | (data[index + (i << 1) + 1] & 0xff) << 8);
		}
		return frameCount++;
	}

	static void copyFrame(int frame) {
		int offset = frame * 5;
		// The id in entry 0 is skipped.
		for (int i = 1; i <= 4; i++) {
			loadedFrame[i - 1] = frameTable[offset + i];
		}
	}

	static int findFrame(int id) {
		// Ids of 0 or below are never found; otherwise the first frame with the id is returned.
		if (id <= 0) {
			return -1;
		}
		int end = frameCount * 5;
		int index = 0;
		int i = 0;
		while (i < end) {
			if (frameTable[i] == id) {
				return index;
			}
			i += 5;
			index++;
		}
		return -1;
	}

	static void allocateSeqs(int count) {
		// Six shorts per step; loadSeq must not be called more than count times.
		sequences = new short[count * 6];
		sequenceCount = 0;
	}

	/**
	 * Clears the sequence table.
	 */
	static void freeSeqs() {
		sequences = null;
		sequenceCount = 0;
	}

	/**
	 * Reads a sequence step of little-endian values into the table.
	 * @return the index of the new step
	 */
	static int loadSeq(byte[] data, int index) {
		int offset = sequenceCount * 6;
		for (int i = 0; i < 6; i++) {
			sequences[offset + i] = (short) (data[index + (i << 1)] & 0xff | (data[index + (i << 1) + 1] & 0xff) << 8);
		}
		return sequenceCount++;
	}

	private static void loadSeqState(int step) {
		int offset = step * 6;
		for (int i = 0; i < 6; i++) {
			curSequence[i] = sequences[offset + i];
		}
	}

	/**
	 * Finds a sequence step by its id and returns the index.
	 */
	private static int findSeq(int id) {
		// The search is linear and returns the first matching step.
		if (id <= 0) {
			return -1;
		}
		int end = sequenceCount * 6;
		int index = 0;
		int i = 0;
		while (i < end) {
			if (sequences[i] == id) {
				return index;
			}
			i += 6;
			index++;
		}
		return -1;
	}

	/**
	 * Replaces the next step ids with their indexes.
	 */
	public static void remapSeqs() {
		int end = sequenceCount * 6;
		// Must run once after every step is loaded, before paths start. Unknown or non-positive
		// ids become -1, which startSeqStep treats as the end of the path.
		for (int i = 3; i < end; i += 6) {
			sequences[i] = (short) findSeq(sequences[i]);
		}
	}

	/**
	 * Starts moving to the given step, or ends the path if it is negative.
	 */
	private void startSeqStep(int step) {
		// pendingParams must be set before this is called.
		if (step >= 0) {
			this.pathIndex = step;
			this.rootPart.setSeq(this.pendingParams[2]);
			short speed = this.pendingParams[0];
			short maxSpeed = this.pendingParams[1];
			loadSeqState(this.pathIndex);
			int targetX = curSequence[1];
			int targetY = curSequence[2];
			if (curSequence[1] != this.posX) {
				if (curSequence[1] >= this.posX) {
					this.rootPart.drawFlags |= 1;
				} else {
					this.rootPart.drawFlags &= ~1;
				}
			}
			int dx = targetX - this.posX;
			int dy = targetY - this.posY;
			// The direction is normalised in 8-bit fixed point: with dx 30, dy 40 and a length of
			// 50, dirX is 153 and dirY 204. The acceleration and the limits on each axis are the
			// path speeds scaled by these.
			int distSq = dx * dx + dy * dy;
			if (hasMotion()) {
				this.motion[1] = 0;
				this.motion[3] = 0;
				this.motion[2] = 0;
				this.motion[0] = 0;
			}
			if (distSq != 0) {
				// Normalize the direction
				int length = Game.sqrtFixed(distSq);
				int dirX = (dx << 8) / length;
				int dirY = (dy << 8) / length;
				this.motion[0] = speed * dirX >> 8;
				this.motion[1] = speed * dirY >> 8;
				int maxX = Math.abs(maxSpeed * dirX >> 8);
				int maxY = Math.abs(maxSpeed * dirY >> 8);
				this.motion[6] = -maxX;
				this.motion[7] = maxX;
				setLimitsY(-maxY, maxY);
			}
			this.state = 8;
			return;
		}
		// A negative step ends the path with the end sequence and state, and the settings are
		// dropped.
		short endSeq = this.pendingParams[4];
		short endState = this.pendingParams[5];
		this.rootPart.setSeq(endSeq);
		this.state = endState;
		this.pendingParams = null;
	}
}
