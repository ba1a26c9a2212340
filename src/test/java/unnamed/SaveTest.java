/*
 * Plays part of the first level, exits the MIDlet and starts it again on the same record store.
 * After one update, the level, player x, health, stat 0, an open gate, a removed pickup and a dead
 * guard must all come back as they were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving on exit and going on at the next start (GameTest restarts a level after a death). */
public class SaveTest {
	@BeforeClass
	public static void start() throws Exception {
		Handset.start();
	}

	private static void newGame() throws Exception {
		// Stops the engine loop, then rebuilds the level with GameCore.checkpoint cleared.
		Handset.step(0);
		Game.init();
		GameCore.checkpoint = null;
		Game.startLevel(0);
		Handset.step(2);
	}

	private static boolean open(Actor gate) {
		// Open means the root part has risen by at least its clip height; with posY 200 and
		// clipBox[3] 48, that is y at or below 152.
		return gate.rootPart.y <= gate.posY - gate.rootPart.clipBox[3];
	}

	@Test
	public void anExitedGameGoesOnFromWhereItWas() throws Exception {
		newGame();
		Actor.startRunById(20);
		Game.setStat(0, 1);
		GameCore.canvas.keyPressed(-4);
		Handset.step(20);
		GameCore.canvas.keyReleased(-4);
		Handset.step(24);
		// One point of damage, so the restored health differs from the starting 3.
		Game.player.takeDamage(1, 3);
		Handset.step(48);
		// Event 32 removes pickup 2, whose absence must survive the restart.
		Game.queueAction(Game.findActor(2, true), -1, 32);
		Fighter runner = (Fighter) Game.findActor(33, true);
		runner.takeDamage(runner.getHealth(), 0);
		Handset.step(3);
		assertTrue(open(Game.findActor(20, true)));
		int x = Game.player.posX;
		int health = Game.getStat(1);
		Handset.restart();
		Handset.step(1);
		assertEquals(0, Game.level);
		assertEquals(x, Game.player.posX);
		assertEquals(health, Game.getStat(1));
		assertEquals(1, Game.getStat(0));
		assertTrue("the gate stays open", open(Game.findActor(20, true)));
		assertNull("a collected item stays gone", Game.findActor(2, true));
		assertTrue("the runner guard stays dead", ((Fighter) Game.findActor(33, true)).isDead());
	}
}
