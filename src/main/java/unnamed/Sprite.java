/*
 * Holds one drawable object's position, sequence and frame, fade, and stepped movement. It paints
 * either animation frames (plain mode) or, after init, laid-out text from a GameCore sequence.
 * tick advances fades, movement and frames once per call, and paint or paintAt then draws the
 * result. Once background layers exist, paint keeps the last drawn bounds: in incremental mode it
 * skips an unchanged sprite, or repaints those layers over the old bounds before drawing.
 * stateFlags choose camera-relative placement, clipping, blinking and what happens when a sequence
 * ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	int x;
	int y;
	private int targetX;
	private int targetY;
	/**
	 * Ticks left in the current moveTo; isDone is true at 0.
	 */
	private int moveSteps;
	int seq;
	int frame;
	/**
	 * Ticks spent on the current frame in plain mode; in text mode it is the blink counter.
	 */
	int frameTick;
	int drawFlags;
	/**
	 * In plain mode, the sequence chained to at the end (negative for none). In text mode, the
	 * layout flag bits read by paint.
	 */
	int nextSeq;
	/**
	 * In plain mode it counts completed plays for isFinished and isIdle; in text mode paint stores
	 * the text block width here.
	 */
	private int lineCount;
	private int alpha;
	private int fadeFrom;
	private int fadeTo;
	/**
	 * Length of the fade begun by fadeRange; 0 when no fade is running.
	 */
	private int fadeTicks;
	private int fadeStep;
	/**
	 * Bits used here: 0x1 and 0x2 camera-relative x and y; 0x10, 0x20 and 0x40 clip modes; 0x1000,
	 * 0x2000 and 0x4000 end-of-play behaviour; 0x1000000 hides the sprite, which is also the blink
	 * bit.
	 */
	int stateFlags;
	/**
	 * Text block height in text mode. In plain mode with bit 0x4000 set, it is a tick countdown.
	 */
	int textHeight;
	private int palette;
	int wrapWidth;
	/**
	 * In text mode, the x offset from alignment. In plain mode, the argument passed to
	 * GameCore.triggerState.
	 */
	int textOffsetX;
	int textOffsetY;
	/**
	 * World-space clip rectangle set by setBox and used while bit 0x40 is set.
	 */
	short[] clipBox;
	private short[] savedClip;
	private boolean clipSaved;
	/**
	 * Values pushed into Animation.setSensor before text layout and before drawing.
	 */
	private short[] sensorBox;
	Animation anim;
	/** Draw layer (Game.allocSlot) */
	int kind;
	/** Draw slot, -1 when none */
	int slot = -1;
	/** Handle in Game's sprite pool (Game.newSprite) */
	int id;
	/**
	 * True until init switches the sprite to text drawing; neither clear nor resetState sets it
	 * back.
	 */
	private boolean plainMode = true;
	/**
	 * The Image for background layer 1 or 2, stored one index below that layer's animStates slot;
	 * fill layers store null.
	 */
	private Object[] animRefs;
	// animStates[0] holds the last drawn bounds and dirty bits (1: palette, 2: layout)
	private int[][] animStates;

	public Sprite() {
    		clearAnim();
    		resetState();
    	}

    	/**
    	 * Detaches the animation and clip box and sets flag 16 (0x10, the view clip). Background
    	 * layers and plainMode are kept.
    	 */
    	final void clear() {
    		this.anim = null;

    		this.clipBox = null;
    		this.savedClip = null;
    		this.seq = -1;

    		resetState();
    		this.stateFlags = 16;
    	}

    	/**
    	 * Setting the current sequence again returns false and leaves the frame untouched, so
    	 * repeated calls don't restart playback.
    	 */
    	final boolean setSeq(int seq) {
    		if (seq != this.seq) {
    			this.seq = seq;
    			this.nextSeq = -1;
    			this.frame = 0;
    			this.frameTick = 0;
    			this.lineCount = 0;
    			return true;
    		}
    		return false;
    	}
    
      
    	private void resetState() {
    		this.drawFlags = 0;

    		this.stateFlags = 0;

    		this.seq = -1;
    		this.nextSeq = -1;
    		this.frame = 0;
    		this.frameTick = 0;
    		this.lineCount = 0;

    		this.textOffsetY = -1;
    		this.moveSteps = 0;

    		this.palette = 0;
    		this.alpha = 255;
    		this.fadeStep = 0;
    		this.fadeTicks = 0;
    		this.fadeTo = 0;
    		this.fadeFrom = 0;
    	}

    	final void init(Animation anim, int palette, int seq, int x,
                        int y, int nextSeq, int wrapWidth, int delay) {
    		// Switches to text mode: seq names a GameCore sequence, and delay is stored in frame,
    		// where tick uses it as the blink half-period.
    		this.plainMode = false;
    		this.anim = anim;
    		this.seq = seq;
    		this.x = x;
    		this.y = y;
    		this.nextSeq = nextSeq;
    		this.wrapWidth = wrapWidth;
    		this.frame = delay;
    		this.frameTick = 0;
                setPalette(palette);
    		if (this.animStates != null) {
    			// Sets both dirty bits so the next paint re-lays out the text and repaints.
    			this.animStates[0][4] = 3;
    		}
    	}

    	final void setSensorBox(short[] box) {
    		if (this.sensorBox != null) {
    			// A box of a different length causes a fresh array to be allocated. With the same
    			// length and background layers present, an identical box returns early, while a
    			// changed one marks the layout dirty.
    			if (box.length != this.sensorBox.length) {
    				this.sensorBox = null;
    			}
    			else if (this.animStates != null) {
    				boolean changed = false;
    				for (int i = 0; i < box.length; i++) {
    					if (box[i] != this.sensorBox[i]) {
    						changed = true;
    						break;
    					}
    				}
    				if (!changed) {
    					return ;
    				}
    				this.animStates[0][4] = 3;
    			}
    		}
    		if (this.sensorBox == null) {
    			this.sensorBox = new short[box.length];
    		}
    		System.arraycopy(box, 0, this.sensorBox, 0, box.length);
    	}

    	private void applySensorBox() {
    		for (int i = 0; i < this.sensorBox.length; i++) {
    			Animation.setSensor(this.sensorBox[i], i);
    		}
    	}

    	final void clearAnim() {
    		this.animRefs = null;
    		this.animStates = null;
    	}

    	private void addAnimState(Object ref, int[] state) {
    		// The first layer allocates slot 0 (bounds, with MIN_VALUE meaning nothing drawn yet,
    		// plus dirty bits 3) and two layer slots. Layers then fill slots 1 and 2 in order.
    		if (this.animStates == null) {
    			this.animStates = new int[3][];
    			this.animStates[0] = new int[5];
    			this.animStates[0][0] = Integer.MIN_VALUE;
    			this.animStates[0][4] = 3;
    			this.animRefs = new Object[2];
    		}
    		int i = 1;
    		while (this.animStates[i] != null) {
    			i++;
    		}
    		this.animRefs[(i - 1)] = ref;
    		this.animStates[i] = new int[state.length];
    		System.arraycopy(state, 0, this.animStates[i], 0, state.length);
    	}

    	final void setImage(Image i, int x, int y) {
    		addAnimState(i, new int[] { 2, x, y });
    	}

    	/**
    	 * Fills colour over x, y, w, h (opaque here; the six-argument form takes alpha second).
    	 * Alpha sits in the top byte and colour in the low 24 bits. An x of -1 makes drawLayer fill
    	 * the whole last-drawn bounds.
    	 */
    	final void setFill(int color, int x, int y, int w,
                int h){
    		addAnimState(null, new int[] { 3, color | 0xff000000, x, y, w, h });
    	}

    	final void setFill(int color, int alpha, int x, int y,
                int w, int h){
    		addAnimState(null, new int[] { 3, color | (alpha & 0xFF) << 24, x, y, w, h });
    	}

    	private boolean drawLayer(Graphics g, int s) {
    		// Returns false past slot 2, when nothing has been drawn, or when the slot is empty.
    		// Otherwise it draws this layer clipped to the old bounds and recurses, so slot 1 is
    		// drawn before slot 2.
    		if ((s > 2) || (this.animStates[0][0] == Integer.MIN_VALUE) || (this.animStates[s] == null)) {
    			return false;
    		}

    		int type = this.animStates[s][0];
    		g.setClip(this.animStates[0][0], this.animStates[0][1], this.animStates[0][2], this.animStates[0][3]);
    		switch (type) {
    		case 1:
    			Animation a = (Animation)this.animRefs[(s - 1)];
    			a.drawAt(g, this.animStates[s][1], this.animStates[s][2], this.animStates[s][3], 0);
    			break;
    		case 2:
    			g.drawImage((Image)this.animRefs[(s - 1)], this.animStates[s][1], this.animStates[s][2], 0);
    			break;
    		case 3:
    			if (this.animStates[s][2] == -1) {
    				GameCore.fillRect(g, this.animStates[0][0], this.animStates[0][1],
    						this.animStates[0][2], this.animStates[0][3], this.animStates[s][1] & 0xFFFFFF, this.animStates[s][1] >>> 24);
    			}
    			else {
    				GameCore.fillRect(g, this.animStates[s][2], this.animStates[s][3], this.animStates[s][4], this.animStates[s][5], this.animStates[s][1] & 0xFFFFFF, this.animStates[s][1] >>> 24);
    			}
    			break;
    		}
    		drawLayer(g, s + 1);
    		return true;
    	}

    	final void setPos(int x, int y) {
    		this.x = x;
    		this.y = y;
    	}

    	final void moveTo(int x, int y, int steps) {
			this.targetX = x;
			this.targetY = y;
			this.moveSteps = steps;
    	}

    	final boolean isDone() {
    		if (this.moveSteps != 0) {
    			return false;
    		}

    		return true;
    	}

    	/**
    	 * Unlike setSeq(int), this updates nextSeq even when the sequence is unchanged.
    	 */
    	final boolean setSeq(int seq, int nextSeq) {
    		if (seq != this.seq) {
    			setSeq(seq);
    			this.nextSeq = nextSeq;
    			return true;
    		}

    		this.nextSeq = nextSeq;
    		return false;
    	}

    	final boolean isIdle() {
    		// True once at least one play has completed and the sprite is back at frame 0 with no
    		// ticks spent.
    		if ((this.lineCount >= 1) && (this.frame == 0) && (this.frameTick == 0)) {
    			return true;
    		}

    		return false;
    	}
  
    	/**
    	 * Converts a world box to a screen clip. The width shrinks by how far toScreenX moved x
    	 * past box x minus (cameraX - 120), with a floor of 0. The height is cut so it stops at
    	 * cameraY + 144. The origin is mirrored when the view is flipped. Nothing at y 304 or
    	 * below is drawn: for example, cy 300 with height 20 clips to height 4.
    	 */
    	static void setClipFromBox(Graphics g, short[] box) {
    		int cx = GameCore.toScreenX(box[0]);
    		int cy = GameCore.toScreenY(box[1]);
    		int cw = box[2];
    		int ch = box[3];
    		if ((cx > box[0] - (GameCore.cameraX - 120))
    				&& ((cw -= cx - (box[0] - (GameCore.cameraX - 120))) < 0)) {
    			cw = 0;
    		}
    		if (cy + ch > GameCore.cameraY - 144 + 288) {
    			ch = GameCore.cameraY - 144 + 288 - cy;
    		}
    		if (GameCore.flipped) {
    			cy = GameCore.flipY(cy) - box[3];
    		}
    		if (cy >= 304) {
    			g.setClip(cx, cy, cw, 0);
    		}
    		else if (cy + ch > 304) {
    			g.setClip(cx, cy, cw, 304 - cy);
    		}
    		else g.setClip(cx, cy, cw, ch);
    	}

    	/**
    	 * 0x40 takes priority and saves the current clip so paint can restore it; setBox sets
    	 * it and allocates both arrays. Otherwise 0x10 uses the view clip, then 0x20 the full
    	 * 240x320.
    	 */
    	final void applyClip(Graphics g) {
    		// Reset here so that paint restores the clip only when this call actually saved it.
    		this.clipSaved = false;
    		if ((this.stateFlags & 0x40) != 0) {
    			this.savedClip[0] = ((short)g.getClipX());
    			this.savedClip[1] = ((short)g.getClipY());
    			this.savedClip[2] = ((short)g.getClipWidth());
    			this.savedClip[3] = ((short)g.getClipHeight());
    			this.clipSaved = true;
    			setClipFromBox(g, this.clipBox);
    		}
    		else if ((this.stateFlags & 0x10) != 0) {
    			GameCore.clipToView(g, false);
    		}
    		else if ((this.stateFlags & 0x20) != 0) {
    			g.setClip(0, 0, 240, 320);
    		}
    	}
      
    	final boolean paint(Graphics g, int dx, int dy, boolean incremental) {		
    		// Invisible with no sequence or animation, with alpha 0, or while bit 0x1000000 is
    		// set.
    		boolean visible = (this.seq != -1) && (this.anim != null) && (this.alpha != 0);
    		if ((visible) && ((this.stateFlags & 0x1000000) != 0)) {
    			visible = false;
    		}

    		if (this.animStates != null) {
    			// The dirty bits are read and then cleared before layout; marks set later count
    			// toward the next paint.
    			boolean hadClip = this.animStates[0][0] != Integer.MIN_VALUE;
    			boolean paletteChanged = (this.animStates[0][4] & 0x1) != 0;
    			boolean sizeChanged = (this.animStates[0][4] & 0x2) != 0;

    			this.animStates[0][4] = 0;
    			// Layout is recomputed only when dirty bit 2 is set, and never in plain mode.
    			if ((!this.plainMode) && (sizeChanged)) {
    				if (this.sensorBox != null) {
    					applySensorBox();
    				}
    				byte[] defs = GameCore.getSequence(this.seq);
    				int size = Animation.sizeOf(defs);

    				// Bit 0x1000 wraps to wrapWidth. Height is 14 per line minus 2, so 3 lines
    				// give 40, then 42 once 2 is added and Y is moved up 2. Bits 0x1 and 0x8 shift
    				// x by half or all of lineCount; bits 0x2 and 0x20 shift y by half or all of
    				// the height.
    				if ((this.nextSeq & 0x1000) != 0) {
    					this.textHeight = (this.anim.wrapLinesFrom(defs, 0, size - 1, this.wrapWidth, Animation.TEXT_FLAGS) * 14 - 2);
    					// The block width is the wrap width here, or countLines + 1 without
    					// wrapping.
    					this.lineCount = this.wrapWidth;
    				} else {
    					this.wrapWidth = 0;
    					this.textHeight = (Animation.wrapLines(defs, 0, size - 1, '\n', Animation.TEXT_FLAGS) * 14 - 2);
    					this.lineCount = (this.anim.countLines(defs) + 1);
    				}
    				if ((this.nextSeq & 0x1) != 0) {
    					this.textOffsetX = (-(this.lineCount >> 1));
    				}
    				else if ((this.nextSeq & 0x8) != 0) {
    					this.textOffsetX = (-this.lineCount);
    				}
    				else {
    					this.textOffsetX = 0;
    				}
    				if ((this.nextSeq & 0x2) != 0) {
    					this.textOffsetY = (-(this.textHeight >> 1));
    				}
    				else if ((this.nextSeq & 0x20) != 0) {
    					this.textOffsetY = (-this.textHeight);
    				}
    				else {
    					this.textOffsetY = 0;
    				}
    				this.textHeight += 2;
    				this.textOffsetY -= 2;
    			}
    			// In plain mode, computeBounds returns x1, y1, x2, y2, which are turned into width
    			// and height. Text mode builds the bounds from its offsets, width and height. An
    			// invisible sprite leaves all four at zero.
    			int[] bounds = new int[4];
    			if (visible) {
    				if (this.plainMode) {
    					this.anim.computeBounds(bounds, this.seq, this.frame, dx, dy, this.drawFlags);
    					bounds[2] -= bounds[0];
    					bounds[3] -= bounds[1];
    				}
    				else {
    					bounds[0] = (dx + this.textOffsetX);
    					bounds[1] = (dy + this.textOffsetY);
    					bounds[2] = this.lineCount;
    					bounds[3] = this.textHeight;
    				}
    			}
    			if (incremental) {
    				// Skipped when nothing has changed: same bounds and visibility, no palette
    				// change, no fade running, and in plain mode a frame that has not just
    				// advanced (frameTick is not 0). The old bounds stay stored.
    				if ((!paletteChanged) && ((!this.plainMode) || (this.frameTick != 0)) && (this.fadeTicks == 0) && (hadClip == visible) && (bounds[0] == this.animStates[0][0]) && (bounds[1] == this.animStates[0][1]) && (bounds[2] == this.animStates[0][2]) && (bounds[3] == this.animStates[0][3])) {
    					return visible;
    				}
    				// The background layers repaint the old bounds to erase the previous image.
    				// The caller's clip is saved first because drawLayer changes it.
    				if (hadClip) {
    					int[] clip = new int[4];
    					clip[0] = g.getClipX();
    					clip[1] = g.getClipY();
    					clip[2] = g.getClipWidth();
    					clip[3] = g.getClipHeight();
    					if (this.drawLayer(g, 1)) {
    						g.setClip(clip[0], clip[1], clip[2], clip[3]);
    					}
    				}
    			}
    			if (visible) {
    				this.animStates[0][0] = bounds[0];
    				this.animStates[0][1] = bounds[1];
    				this.animStates[0][2] = bounds[2];
    				this.animStates[0][3] = bounds[3];
    			}
    			else {
    				// MIN_VALUE marks nothing drawn, which also stops drawLayer on the next paint.
    				this.animStates[0][0] = Integer.MIN_VALUE;
    			}
    		}

    		if (!visible) {
    			return false;
    		}

    		this.anim.applyPalette(this.palette);
    		applyClip(g);
    		this.anim.alpha = ((short)this.alpha);

    		if (this.plainMode) {
    			// When flipped, y is mirrored and draw flag 2 is set for this call only;
    			// 0xFFFFFFFD is ~2, which clears it again afterwards.
    			if (GameCore.flipped) {
    				dy = GameCore.flipY(dy);
    				this.drawFlags |= 2;
    				this.anim.drawFrame(g, this.seq, this.frame, dx, dy, this.drawFlags);
    				this.drawFlags &= 0xFFFFFFFD;
    			}
    			else {
    				this.anim.drawFrame(g, this.seq, this.frame, dx, dy, this.drawFlags);
    			}
    		}
    		else {
    			if (this.sensorBox != null) {
    				applySensorBox();
    			}
    			if (this.wrapWidth != 0) {
    				this.anim.drawSequenceEx(g, GameCore.getSequence(this.seq), dx, dy, this.nextSeq, this.wrapWidth, 0, -1);
    			}
    			else {
    				this.anim.drawSequence(g, GameCore.getSequence(this.seq), dx, dy, this.nextSeq);
    			}
    		}
    		// Restores the clip that applyClip saved for bit 0x40.
    		if (this.clipSaved) {
    			g.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
    		}
    		return true;
    	}

    	final boolean paintAt(boolean incremental) {
    		int x = this.x;
    		int y = this.y;
    		// Bit 0x1 makes x relative to cameraX - 120, and bit 0x2 makes y relative to cameraY -
    		// 144, plus 16. Example: x 300 with cameraX 200 is drawn at 220.
    		if ((this.stateFlags & 0x1) != 0) {
    			x -= (GameCore.cameraX - 120);
    		}
    		if ((this.stateFlags & 0x2) != 0) {
    			y -= GameCore.cameraY - 144;
    			y += 16;
    		}
    		return paint(GameCore.screenGraphics, x, y, incremental);
    	}

    	final void tick() {
    		if (this.fadeStep++ < this.fadeTicks) {
    			// Linear fade: going from 0 to 255 over 5 ticks gives alpha 51, 102, 153, 204 and
    			// 255, and the tick after that resets the fade fields.
    			setAlpha(this.fadeFrom + (this.fadeTo - this.fadeFrom) * this.fadeStep / this.fadeTicks);
    		}
    		else if (this.fadeTicks != 0) {
    			this.fadeStep = (this.fadeTicks = this.fadeTo = this.fadeFrom = 0);
    		}
    		if (this.moveSteps != 0) {
    			// Each tick covers a 1/moveSteps share of the remaining distance, so the last step
    			// lands exactly on target: 0 to 10 in 3 steps gives 3, 6, 10.
    			this.x += (this.targetX - this.x) / this.moveSteps;
    			this.y += (this.targetY - this.y) / this.moveSteps;
    			this.moveSteps -= 1;
    		}
    		if (!this.plainMode) {
    			if (this.frame > 0) {
    				// In text mode, frame is the blink half-period: with 5, ticks 0-4 show the
    				// sprite and ticks 5-9 hide it through bit 0x1000000.
    				if (this.frameTick++ % (this.frame << 1) < this.frame) {
    					clearFlags(16777216);
    				}
    				else {
    					addFlag(16777216);
    				}
    			}
    			return;
    		}
    		// Bit 0x4000 uses textHeight as a countdown. At 0 it calls triggerState with
    		// textOffsetX and stops frame advance for that tick.
    		if ((this.stateFlags & 0x4000) != 0) {
    			if (this.textHeight > 0) {
    				this.textHeight -= 1;
    			}
    			if (this.textHeight <= 0) {
    				GameCore.triggerState(this.textOffsetX);
    				return;
    			}
    		}
    		int delay = this.anim.frameDelay(this.seq, this.frame) * 24 << 8;
    		delay /= 24;
    		delay >>= 8;
    		// The frame advances once frameTick reaches the animation's delay for the current
    		// frame.
    		this.frameTick += 1;
    		if (this.frameTick < delay) {
    			return;
    		}
    		this.frameTick = 0;
    		this.frame += 1;
    		// At the end of a sequence, play chains to nextSeq if set. Otherwise bit 0x1000
    		// triggers a state, bit 0x2000 holds the last frame, and with neither set the sequence
    		// loops and the loop is counted.
    		if (this.frame >= this.anim.frameCount(this.seq)) {
    			if (this.nextSeq >= 0) {
    				setSeq(this.nextSeq);
    			}
    			else if ((this.stateFlags & 0x1000) != 0) {
    				GameCore.triggerState(this.textOffsetX);
    			}
    			else if ((this.stateFlags & 0x2000) != 0) {
    				this.frame = (this.anim.frameCount(this.seq) - 1);
    			}
    			else {
    				this.frame = 0;
    				this.lineCount += 1;
    			}
    			// A chained or held sequence also counts as played through, for isFinished.
    			this.lineCount = Math.max(this.lineCount, 1);
    		}
    	}

    	/**
    	 * True once the current sequence has played to its end (looped, held on its last frame or
    	 * chained to nextSeq). setSeq starts a new sequence unfinished.
    	 */
    	final boolean isFinished() {
    		return this.lineCount > 0;
    	}

    	final void setBox(int x, int y, int w, int h) {
    		// Flag 64 (0x40) makes applyClip use this box; both arrays are reused on later calls.
    		addFlag(64);
    		if (this.clipBox == null) {
    			this.clipBox = new short[4];
    		}
    		if (this.savedClip == null) {
    			this.savedClip = new short[4];
    		}
    		Actor.setBox(this.clipBox, x, y, w, h);
    	}

    	/**
    	 * Clears the mask bits and then ORs in flags, so any flag bits outside the mask are still
    	 * set.
    	 */
    	final void setFlags(int flags, int mask) {
    		this.stateFlags &= ~mask;
    		this.stateFlags |= flags;
    	}

    	final void shift(int dy) {
    		this.y += dy;
    	}

    	final void addFlag(int flags) {
    		this.stateFlags |= flags;
    	}

    	final void clearFlags(int flags) {
    		this.stateFlags &= ~flags;
    	}

    	final boolean hasFlag(int flag) {
    		if ((this.stateFlags & 0x40) != 0)
    			return true;

    		return false;
    	}
   
        final void setPalette(int palette) {
    		// A change sets dirty bit 1 so the next incremental paint does not skip the sprite.
    		if ((this.palette != palette) && (this.animStates != null)) {
    			this.animStates[0][4] |= 1;
    		}
    		this.palette = palette;
    	}

    	final void setAlpha(int alpha) {
    		// Clamped to 0..255. Any value below 255 sets draw flag 8, and 255 clears it.
    		this.alpha = GameCore.clamp(alpha, 0, 255);
    		if (this.alpha == 255) {
    			this.drawFlags &= ~8;
    		}
    		else {
    			this.drawFlags |= 8;
    		}
    	}

    	final int getFadeLevel() {
    		return this.alpha;
    	}

    	final void fadeRange(int from, int to, int duration) {
    		this.fadeFrom = from;
    		this.fadeTo = to;
    		this.fadeTicks = duration;
    		this.fadeStep = 0;
    		// Alpha jumps to the from value at once; tick then moves it toward the to value.
    		setAlpha(this.fadeFrom);
    	}

}
