/*
 * Starts the MIDlet once through Handset and checks GameCore from outside: starting and pausing,
 * the saved language, and how keypad codes, controller keys and touches become the key word that
 * latchKeys publishes. Some tests run updates by hand with Handset.step; others call the canvas's
 * key and pointer handlers and then latchKeys directly. resetKeys after each test clears edges and
 * held bits left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.text.StringTable;
import event.KeyEvent;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet's lifecycle, its settings, and the keys and touches that drive the player. */
public class GameCoreTest {
	/**
	 * keyBit gives bit 13 for codes -4 and 4, and bit 16 for -5 and 5.
	 */
	private static final int RIGHT = 1 << 13;
	private static final int FIRE = 1 << 16;
	private static GloftPOPC midlet;
	private static boolean startedOnCanvas;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Handset.start();
		// Read at setup, because later tests hide the canvas.
		startedOnCanvas = GameCore.canvas.isShown();
	}

	@After
	public void releaseKeys() {
		GameCore.resetKeys();
	}

	@Test
	public void startShowsTheLevelOnTheCanvasAndRunsTheLoop() throws Exception {
		assertTrue(startedOnCanvas);
		assertNotNull(Game.player);
		for (int i = 0; i < 40 && Game.player.state == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue("the player was updated", Game.player.state != 0);
	}

	@Test
	public void pauseAppPausesAndStartAppResumes() throws Exception {
		// A start of its own: other tests end the loop and run the updates by hand
		midlet = Handset.restart();
		// isActive turns false at once, with no update needed.
		midlet.pauseApp();
		assertFalse(GameCore.isActive());
		Thread.sleep(100);
		// Each update counts the slow-fall timer down
		Game.setStat(4, 1000);
		midlet.startApp();
		// Waits up to two seconds for at least three updates after startApp.
		for (int i = 0; i < 40 && Game.getStat(4) > 997; i++) {
			Thread.sleep(50);
		}
		assertTrue(GameCore.isActive() && GameCore.canvas.isShown());
		assertTrue("the loop updates the game again", Game.getStat(4) <= 997);
	}

	@Test
	public void theFirstStartIsInEnglishAndASavedLanguageSelectsItsTexts() throws Exception {
		assertTrue(Handset.firstRun);
		String english = StringTable.getInstance().get(1);
		// After a restart the language must stay 2 and string 1 must differ from English; language
		// 0 restores the English text.
		GameCore.language = 2;
		midlet = Handset.restart();
		assertEquals(2, GameCore.language);
		String german = StringTable.getInstance().get(1);
		GameCore.language = 0;
		midlet = Handset.restart();
		assertEquals(english, StringTable.getInstance().get(1));
		assertFalse(english.equals(german));
	}

	@Test
	public void phoneKeysWalkThePlayer() throws Exception {
		// Updates advance one by one at 24 a second: 48 updates hold the key for two seconds, and
		// the 24 after its release let the move finish.
		Handset.step(30);
		int x = Game.player.posX;
		GameCore.canvas.keyPressed(Canvas.KEY_NUM6);
		Handset.step(48);
		GameCore.canvas.keyReleased(Canvas.KEY_NUM6);
		Handset.step(24);
		assertTrue("moved right from " + x + " to " + Game.player.posX, Game.player.posX > x + 24);
	}

	@Test
	public void eachEdgeIsSeenOnceAndATapCountsAsHeld() {
		// Both edges land before one latch: keysDown is already clear, but downEdges still makes
		// the key held.
		GameCore.canvas.keyPressed(-4);
		GameCore.canvas.keyReleased(-4);
		GameCore.latchKeys();
		assertTrue(Game.isHeld(RIGHT) && Game.wasPressed(RIGHT) && Game.wasReleased(RIGHT));
		GameCore.latchKeys();
		assertFalse(Game.isHeld(RIGHT) || Game.wasPressed(RIGHT) || Game.wasReleased(RIGHT));
		// A release that comes twice is one release
		GameCore.canvas.keyPressed(5);
		GameCore.latchKeys();
		GameCore.canvas.keyReleased(5);
		GameCore.latchKeys();
		// This release finds the bit already clear in keysDown, so it adds no new release edge.
		GameCore.canvas.keyReleased(5);
		GameCore.latchKeys();
		assertFalse(Game.wasReleased(FIRE));
	}

	@Test
	public void twoControllerDirectionsPressTheirDiagonalUntilOneIsReleased() throws Exception {
		Handset.step(0);
		Game.init();
		// Level 0 is started afresh so that the player's position is known.
		Game.startLevel(0);
		Handset.step(2);
		int x = Game.player.posX;
		GameKeyListener listener = new GameKeyListener(midlet, null);
		// Codes 3 and 1 set key3Held and key1Held; pressDiagonal turns them into digit 1, and
		// latchKeys masks bits 12 to 15 out, leaving only bit 1.
		listener.onPressed(new KeyEvent(0, -1, 3));
		listener.onPressed(new KeyEvent(0, -1, 1));
		Handset.step(1);
		assertTrue(midlet.pendingKey1);
		assertEquals(1 << 1, GameCore.keysHeld);
		Handset.step(29);
		listener.onReleased(new KeyEvent(0, -1, 3));
		GameCore.latchKeys();
		assertFalse(midlet.pendingKey1);
		// With pendingKey1 cleared, only the up bit 14 is left.
		assertEquals(1 << 14, GameCore.keysHeld);
		listener.onReleased(new KeyEvent(0, -1, 1));
		Handset.step(30);
		assertTrue("up-left goes left from " + x + " to " + Game.player.posX, Game.player.posX < x - 48);
	}

	@Test
	public void touchesSendTheCodeOfTheRegionHit() {
		// The centre button of the current screen is select
		GameCore.canvas.pointerPressed(120, 165);
		GameCore.latchKeys();
		assertTrue(Game.isHeld(FIRE));
		GameCore.canvas.pointerReleased(120, 165);
		GameCore.latchKeys();
		assertTrue(Game.wasReleased(FIRE));
		// Outside every region nothing is sent
		GameCore.canvas.pointerPressed(120, 50);
		GameCore.latchKeys();
		assertEquals(0, GameCore.keysHeld);
		// With no screen selected a touch hits no region
		ScreenMap map = new ScreenMap();
		map.setStateFromId(0);
		assertEquals(HitRegions.NO_VALUE, map.getHitResult(120, 165));
	}

	@Test
	public void theSoftKeyZonesOpenTheControllerMenu() throws Exception {
		// The right one only with a controller connected
		GameCore.canvas.pointerPressed(230, 300);
		GameCore.canvas.pointerReleased(230, 300);
		Thread.sleep(300);
		assertTrue(GameCore.canvas.isShown());
		GameCore.canvas.pointerPressed(10, 300);
		GameCore.canvas.pointerReleased(10, 300);
		for (int i = 0; i < 40 && GameCore.canvas.isShown(); i++) {
			Thread.sleep(50);
		}
		assertFalse(GameCore.canvas.isShown());
		GameCore.canvas.resume();
		for (int i = 0; i < 40 && !GameCore.canvas.isShown(); i++) {
			Thread.sleep(50);
		}
	}
}
