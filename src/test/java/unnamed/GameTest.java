/*
 * Drives the engine through its shipped first level with no loop of its own. Before each test, the
 * level is rebuilt muted and with a seeded Random, the start position and actor count are
 * recorded, and one update is run. A test then presses keys through the canvas and advances the
 * game with Handset.step, which runs a given number of updates. It checks positions, stats, actor
 * lists, tiles or drawn pixels. The later tests call the lower-level rules directly: tile
 * decoding, clear lines, queued events, scripts, pooled sprites and number helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's jobs through the shipped level, then the rules they rest on. */
public class GameTest {
	private static final int RIGHT = -4;
	private static final int UP = -1;
	private static final int FIRE = -5;
	/**
	 * Baselines taken right after startLevel. Later asserts compare against them, so a restart
	 * must put the player back at startX.
	 */
	private static int startX;
	private static int startY;
	private static int actorTotal;

	@BeforeClass
	public static void start() throws Exception {
		// Handset.start launches the MIDlet only while GameCore.midlet is null, so every test
		// class in the JVM shares one running handset.
		Handset.start();
	}

	@Before
	public void newGame() throws Exception {
		// step(0) clears GloftPOPC.engine and waits without updating, so from here on only the
		// test's own steps advance the game.
		Handset.step(0);
		Game.mute = true;
		// A fixed seed makes every randomInt call repeat from run to run, so fight outcomes and
		// timings hold for the fixed step counts below.
		Game.random = new Random(1);
		Game.init();
		Game.startLevel(0);
		// Clears keys that an earlier test may have left pressed.
		GameCore.resetKeys();
		startX = Game.player.posX;
		startY = Game.player.posY;
		actorTotal = Game.actorCount;
		// One update runs the new level's first update before the test acts.
		Handset.step(1);
	}

	/** Puts the player on the floor an actor stands on (its bottom y, 16 px below the feet). */
	private static void standAt(Actor a, int dx) {
		// dx shifts the player sideways from the actor; the guard test passes -68 to start 68 px
		// to its left.
		Fighter.teleportPlayer(a.posX + dx, Actor.alignY(a.posY - 48) - 16);
	}

	/**
	 * Runs n updates with the key down, then one more after the release so it is latched too, n +
	 * 1 updates in all.
	 */
	private static void hold(int code, int n) throws Exception {
		GameCore.canvas.keyPressed(code);
		Handset.step(n);
		GameCore.canvas.keyReleased(code);
		Handset.step(1);
	}

	private static Actor actor(int id) {
		// Returns null once the actor has left the level, which the removal asserts rely on.
		return Game.findActor(id, true);
	}

	@Test
	public void levelBuildsItsActorsAndThePlayer() {
		assertTrue(Game.actorCount > 30);
		assertSame(Fighter.player, Game.player);
		assertEquals(0, Game.player.kind);
		assertEquals(Game.player.slot, Game.fighterSlots[0]);
		assertTrue(actor(30) instanceof Fighter);
		assertFalse(actor(20) instanceof Fighter);
		assertSame(actor(20), Game.findActorBySlot(actor(20).slot));
		// The player stands on a floor tile, with air at its body height
		assertTrue((1 << Game.tileAt(startX / 16, Game.player.posY / 16) & 0xF1D) != 0);
		assertEquals(-1, Game.tileAt(startX / 16, Game.player.posY / 16 - 1));
	}

	@Test
	public void keysRunThePlayerAndTheCameraFollows() throws Exception {
		hold(RIGHT, 24);
		assertTrue(Game.player.posX > startX + 60);
		// The camera's x sits on the player. Its y is the player's posY - 48, held between 144 and
		// the map height in pixels minus 144.
		assertEquals(Game.player.posX, GameCore.cameraX);
		assertEquals(GameCore.clamp(Game.player.posY - 48, 144, Game.mapHeight * 16 - 144), GameCore.cameraY);
	}

	@Test
	public void collectiblesCountAndLeave() throws Exception {
		hold(RIGHT, 40);
		// Worth 1 and 5
		assertEquals(6, Game.counters[4]);
		assertNull(actor(2));
		assertNull(actor(3));
		// Both pickups leave the actor list, not just their display.
		assertEquals(actorTotal - 2, Game.actorCount);
	}

	@Test
	public void theSwordRunsItsScriptAndTheGateOpens() throws Exception {
		Actor gate = actor(20);
		// box[3] drops as the gate rises; more than 40 px counts as open.
		int closed = gate.box[3];
		hold(RIGHT, 40);
		// Ten updates let the run settle before the fire press reaches the sword.
		Handset.step(10);
		hold(FIRE, 1);
		Handset.step(40);
		// Stat 0 is 1 once the sword's script has run.
		assertEquals(1, Game.getStat(0));
		assertTrue(gate.box[3] < closed - 40);
	}

	@Test
	public void aPlateOpensAGateThatLaterCloses() throws Exception {
		Actor gate = actor(21);
		int closed = gate.box[3];
		standAt(actor(40), 0);
		Handset.step(12);
		int open = gate.box[3];
		assertTrue(open < closed - 40);
		// Moving off the plate lets the gate's close begin; 150 updates later it has come down at
		// least 15 px from open.
		Fighter.teleportPlayer(startX, startY);
		Handset.step(150);
		assertTrue(gate.box[3] > open + 15);
	}

	@Test
	public void aLooseFloorShakesAndFalls() throws Exception {
		Actor floor = actor(71);
		int y = floor.posY;
		standAt(floor, 0);
		int feet = Game.player.posY;
		Handset.step(48);
		// In 48 updates the floor falls 80 px and the player lands 96 px lower.
		assertEquals(y + 80, floor.posY);
		assertEquals(feet + 96, Game.player.posY);
	}

	@Test
	public void aPotionRaisesTheMaximum() throws Exception {
		standAt(actor(6), 0);
		Handset.step(5);
		hold(FIRE, 3);
		Handset.step(20);
		assertNull(actor(6));
		// Stat 1 starts at 3, as the death test shows, so both the maximum and the current value
		// rise by one.
		assertEquals(4, Game.getStat(2));
		assertEquals(4, Game.getStat(1));
	}

	@Test
	public void aGuardFightsAndBothSidesAreHit() throws Exception {
		Fighter guard = (Fighter) actor(30), me = Game.player;
		int health = guard.getHealth();
		boolean hurt = false, engaged = false;
		// Stat 0 at 1, as the sword script leaves it.
		Game.setStat(0, 1);
		standAt(guard, -68);
		// At most 60 rounds of 7 updates. The loop ends early when the guard dies or the player
		// object is replaced, which happens on a death restart.
		for (int i = 0; i < 60 && !guard.isDead() && Game.player == me; i++) {
			hold(FIRE, 3);
			Handset.step(3);
			// Stat 1 starts at 3, so any drop means the guard landed a hit.
			hurt |= Game.getStat(1) < 3;
			engaged |= Fighter.opponent == guard;
		}
		assertTrue(engaged);
		assertTrue(hurt);
		assertTrue(guard.getHealth() < health);
	}

	@Test
	public void aFightAtTheEdgeOfItsRoomKeepsThePlayerInItAndLeavesItsKeys() throws Exception {
		// Guard 3 of room 7 dead, the player on band 1 at room 8's left edge: the runner comes
		Fighter guard = (Fighter) actor(32);
		// Damage equal to the remaining health kills the guard. The 150 updates let that finish
		// before the player arrives.
		guard.takeDamage(guard.getHealth(), 0);
		Handset.step(150);
		Game.setStat(0, 1);
		Game.setStat(2, 9);
		Game.setStat(1, 9);
		Fighter.teleportPlayer(1925, 176);
		Handset.step(120);
		// After 120 updates the player is still on band 1 at y 176.
		assertEquals(176, Game.player.posY);
		Fighter runner = (Fighter) actor(33);
		runner.takeDamage(runner.getHealth(), 0);
		Handset.step(48);
		int x = Game.player.posX;
		// Once the runner is dead, 36 updates of RIGHT must carry the player over 20 px right, so
		// the fight left no key stuck.
		hold(RIGHT, 36);
		assertTrue("moved right from " + x + " to " + Game.player.posX, Game.player.posX > x + 20);
	}

	@Test
	public void theTriggerZoneRunsItsScript() throws Exception {
		Actor gate = actor(22);
		int closed = gate.box[3];
		standAt(actor(90), 0);
		Handset.step(1);
		// One update after the zone is touched its script is pending; 12 more run it to the end.
		assertTrue(Game.hasPending());
		Handset.step(12);
		assertFalse(Game.hasPending());
		assertNull("a one-shot zone leaves", actor(90));
		assertTrue(gate.box[3] < closed - 40);
	}

	@Test
	public void thePathActorMovesAlongItsPath() throws Exception {
		Actor path = actor(50);
		int x = path.posX, y = path.posY;
		// The path actor moves only sideways here: over 20 px right in 100 updates, with y
		// unchanged.
		Handset.step(100);
		assertTrue(path.posX > x + 20);
		assertEquals(y, path.posY);
	}

	@Test
	public void theWarpZoneChangesLevelAndTheLastGoesBackToTheFirst() throws Exception {
		standAt(actor(92), 0);
		Handset.step(6);
		// UP held inside the warp zone moves to level 1. triggerWarp then leaves the last level
		// for level 0 at the start position.
		hold(UP, 2);
		assertEquals(1, Game.level);
		Game.triggerWarp();
		Handset.step(1);
		assertEquals(0, Game.level);
		assertEquals(startX, Game.player.posX);
	}

	@Test
	public void deathRestartsTheLevelWithItsStartingStats() throws Exception {
		Fighter old = Game.player;
		Game.setStat(0, 1);
		Handset.step(1);
		// 9 damage exceeds the starting health of 3.
		old.takeDamage(9, 3);
		Handset.step(40);
		// For 40 updates the dead player object stays in place. After another 40 a new player
		// stands at the start, with stat 1 back at 3 and stat 0 back at 0 although it was set to
		// 1.
		assertSame(old, Game.player);
		assertTrue(old.isDead());
		Handset.step(40);
		assertNotSame(old, Game.player);
		assertEquals(startX, Game.player.posX);
		assertEquals(3, Game.getStat(1));
		assertEquals(0, Game.getStat(0));
	}

	@Test
	public void aSlowStepOffAnEdgeFallsOnAndAFallOutOfTheMapRestarts() throws Exception {
		// Facing left at the pit's rim (rock below it): the rock behind the box must not throw it
		Fighter.teleportPlayer(215, startY);
		hold(-3, 1);
		Handset.step(20);
		// '7' stays held through all 70 updates, and x may never grow in any of them. The player
		// ends one 96 px band lower.
		GameCore.canvas.keyPressed('7');
		int x = Game.player.posX;
		for (int i = 0; i < 70; i++) {
			Handset.step(1);
			assertTrue(Game.player.posX <= x);
			x = Game.player.posX;
		}
		assertEquals(startY + 96, Game.player.posY);
		GameCore.canvas.keyReleased('7');
		// A player placed 400 px below the map restarts the level within 2 updates.
		Fighter.teleportPlayer(100, Game.mapHeight * 16 + 400);
		Handset.step(2);
		assertEquals(startX, Game.player.posX);
	}

	@Test
	public void theHiddenFloorShowsWhenTouched() throws Exception {
		Actor floor = actor(70);
		Handset.step(2);
		// Flag bit 4 is clear until the player stands on the floor, then set.
		assertEquals(0, floor.flags & 4);
		standAt(floor, 0);
		Handset.step(2);
		assertEquals(4, floor.flags & 4);
	}

	@Test
	public void theViewDrawsTilesActorsInLayerOrderAndTheBar() {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		GameCore.screenGraphics = g;
		// Screen origin in world pixels: x is the camera centre minus half the 240 px width, y is
		// the camera y minus 144 and a further 16.
		int left = GameCore.cameraX - 120, top = GameCore.cameraY - 144 - 16;
		int x = startX - 60, y = startY - 40;
		// Layer 20 taken first, layer 5 second: the higher layer is drawn last.
		Game.spawnEffect(3, x, y, 20, false);
		Game.spawnEffect(3, x, y, 5, false).setPalette(1);
		Game.paint(g);
		assertEquals(0xFFFFA0, pixel(image, x - left, y - top - 10));
		// Pixel (4, 6) lies in the bar drawn over the view.
		assertEquals(0xC00000, pixel(image, 4, 6));
		int col = (startX - 90) / 16, row = startY / 16;
		// The centre of a tile cell, 8 px into it, shows that tile type's TILE_RGB colour.
		assertEquals(Game.TILE_RGB[Game.tileAt(col, row)], pixel(image, col * 16 + 8 - left, row * 16 + 8 - top));
	}

	@Test
	public void aTranslucentFramePartlyOffTheScreenDrawsWhatIsOnIt() {
		Image image = Image.createImage(240, 320);
		Animation a = Animation.load(0);
		a.applyPalette(0);
		a.alpha = 128;
		// Combat idle (seq 49) reaches 12 px behind and 64 px above the feet: past the left and the bottom
		a.drawFrame(image.getGraphics(), 49, 0, 10, 330, 8);
		assertEquals(0x3070FF, pixel(image, 0, 300));
	}

	@Test
	public void aSpritesLayersDrawAtTheirPlaceAndAPooledSpriteKeepsToTheView() {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		Image red = Image.createImage(2, 2);
		Graphics r = red.getGraphics();
		r.setColor(0xFF0000);
		r.fillRect(0, 0, 2, 2);
		Sprite s = Game.newSprite();
		s.anim = Animation.load(0);
		s.setSeq(49);
		s.setImage(red, 95, 150);
		s.setFill(0x00FF00, 100, 180, 4, 4);
		// The sprite is painted once visible and once with alpha 0. The asserts show the image at
		// (95, 150), the fill at (100, 180) and the frame are still there after the second paint.
		s.paint(g, 100, 200, true);
		// Hidden, it draws its layers under the bounds it last took
		s.setAlpha(0);
		s.paint(g, 100, 200, true);
		assertEquals(0xFF0000, pixel(image, 96, 151));
		assertEquals(0x00FF00, pixel(image, 101, 181));
		assertEquals(0x3070FF, pixel(image, 98, 170));
		g.setClip(0, 0, 240, 320);
		s.applyClip(g);
		// applyClip narrows the full-screen clip to start at y 16.
		assertEquals(16, g.getClipY());
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so pixels compare as plain RGB.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void tilesDecodeRawCells() {
		// '.' is 255, a digit or a/b its type << 1, an actor's marker 1 | n << 1 gives its value
		int markers = 0;
		for (int row = 0; row < Game.mapHeight; row++) {
			for (int col = 0; col < Game.mapWidth; col++) {
				int raw = Game.tileValueAt(col, row), type = Game.tileAt(col, row);
				if ((raw & 1) == 0) {
					// An even raw value is a tile type shifted left by one, so raw 4 reads as type
					// 2.
					assertEquals(raw >> 1, type);
					assertTrue(type <= 11);
				} else if (raw == 255) {
					assertEquals(-1, type);
				} else {
					assertEquals(Actor.slotValue(raw, 0), type);
					markers++;
				}
			}
		}
		assertTrue(markers > 0);
		// Cells off the map read as raw 255 and type -1. Writing -1 stores 255, and writing 9 << 1
		// reads back as type 9.
		assertEquals(255, Game.tileValueAt(-1, 0));
		assertEquals(-1, Game.tileAt(0, Game.mapHeight));
		Game.setTileAt(0, 0, -1);
		assertEquals(255, Game.tileValueAt(0, 0));
		assertEquals(-1, Game.tileAt(0, 0));
		Game.setTileAt(2, 0, 9 << 1);
		assertEquals(9, Game.tileAt(2, 0));
	}

	@Test
	public void aClearLineNeedsNoWallAndForTheStrictFormAFloor() {
		int row = startY / 16, col = startX / 16;
		for (int c = col; c <= col + 4; c++) {
			Game.setTileAt(c, row, 0);
			Game.setTileAt(c, row - 1, -1);
		}
		// Five floor tiles with air above them. The line is clear both ways and also for a single
		// column.
		assertTrue(Game.hasClearLine(col, col + 4, row, 0xFDD, false));
		assertTrue(Game.hasClearLine(col + 4, col + 4, row, 0xFDD, false));
		Game.setTileAt(col + 2, row, -1);
		// With the floor at col + 2 removed, the form passing true still holds and the form
		// passing false fails. Only the false form needs a floor; a wall above then fails the true
		// form.
		assertTrue(Game.hasClearLine(col + 4, col, row, 0xFDD, true));
		assertFalse(Game.hasClearLine(col + 4, col, row, 0xFDD, false));
		Game.setTileAt(col + 2, row - 1, 0);
		assertFalse(Game.hasClearLine(col, col + 4, row, 0xFDD, true));
	}

	@Test
	public void aMapChangeIsReportedForOneUpdateAndStat4CountsDown() throws Exception {
		Game.worldFlags |= 1;
		Game.setStat(4, 3);
		Handset.step(1);
		// Bit 0 set by hand becomes bit 1 (value 2) for one update and is cleared on the next.
		// Stat 4 drops by one each update: 3 to 2.
		assertEquals(2, Game.worldFlags & 3);
		assertEquals(2, Game.getStat(4));
		Handset.step(1);
		assertEquals(0, Game.worldFlags & 3);
	}

	@Test
	public void event32RemovesAnActorAfterItsTeardownUpdate() throws Exception {
		// Three queued removals: actor 2, id 999, which matches nothing, and the player with -1.
		Game.queueAction(null, 2, 32);
		Game.queueAction(null, 999, 32);
		Game.queueAction(Game.player, -1, 32);
		Handset.step(1);
		// After the first update actor 2 is in its teardown state 1; after the second it is gone,
		// one actor fewer. The unmatched id is ignored and the player keeps its slot.
		assertEquals(1, actor(2).state);
		Handset.step(1);
		assertNull(actor(2));
		assertEquals(actorTotal - 1, Game.actorCount);
		assertSame(Game.player, Game.findActorBySlot(Game.player.slot));
	}

	@Test
	public void aScriptRunsOnceInOrderUntilArmedAgain() throws Exception {
		int seq = Game.findSeq(4);
		Actor gate = actor(23);
		int closed = gate.box[3];
		Game.setTileFlag(seq, false);
		// After 10 updates the script is armed but the gate has not moved; 20 more run it and it
		// is done.
		Handset.step(10);
		assertTrue(Game.hasPending());
		assertEquals(closed, gate.box[3]);
		Handset.step(20);
		assertFalse(Game.hasPending());
		assertTrue(gate.box[3] < closed);
		// Setting the flag again queues nothing until lockSeq has been called; an unknown id gives
		// -1.
		Game.setTileFlag(seq, false);
		assertFalse(Game.hasPending());
		Game.lockSeq(seq);
		Game.setTileFlag(seq, false);
		assertTrue(Game.hasPending());
		assertEquals(-1, Game.findSeq(77));
	}

	@Test
	public void pooledSpritesAndDrawSlotsAreReused() {
		Sprite s = Game.spawnEffect(0, 10, 10, 13, false);
		int slot = s.slot;
		// A second release of the same id does no harm: newSprite hands back the one sprite, with
		// slot -1.
		Game.releaseSlot(s.id);
		Game.releaseSlot(s.id);
		Sprite t = Game.newSprite();
		assertSame(s, t);
		assertEquals(-1, t.slot);
		// allocSlot gives back the slot just released. freeSlot with a different id leaves
		// drawType at 2; the owner's id clears it to 0.
		assertEquals(slot, Game.allocSlot(2, 3, t.id));
		Game.freeSlot(t.id + 1, 2, slot);
		assertEquals(2, Game.drawType[slot]);
		Game.freeSlot(t.id, 2, slot);
		assertEquals(0, Game.drawType[slot]);
	}

	@Test
	public void theNumberRulesFighterAndActorRelyOn() {
		assertEquals(50, Game.sqrtFixed(2500));
		// The root is truncated: sqrtFixed(2499) is 49. wrapIndex puts 12 back at 0 in the range
		// 0..11, and randomInt(2) yields only 0 or 1.
		assertEquals(49, Game.sqrtFixed(2499));
		assertEquals(0, Game.wrapIndex(12, 0, 11));
		assertEquals(5, Game.wrapIndex(5, 0, 11));
		for (int i = 0; i < 100; i++) {
			int r = Game.randomInt(2);
			assertTrue(r == 0 || r == 1);
		}
	}
}
