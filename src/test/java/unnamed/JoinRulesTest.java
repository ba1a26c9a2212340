package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules carried by the joins between Actor, Fighter and Sprite: the engine reaches every actor
 * through Actor's names, Fighter's set-up reads Actor's state, and the mended slips.
 */
public class JoinRulesTest {
	private static boolean ready;

	@Before
	public void setUp() {
		if (!ready) {
			Game.init();
			ready = true;
		}
		Game.startLevel(0);
	}

	private static Fighter fighter(short[] record) {
		Fighter f = new Fighter();
		f.loadFromRecord(record, record.length, 0);
		f.refreshFrame();
		return f;
	}

	/** Fighter's set-up block runs on the first update only, reached through updateLogic. */
	@Test
	public void playerSetUpRunsOnce() {
		Fighter f = fighter(new short[] {0, 0, 48, 80, 90, 0, 0, 1});
		Actor a = f;
		for (int i = 0; i < 4; i++) {
			a.updateLogic();
		}
		assertSame(f, Fighter.player);
		assertEquals(4, a.state);
		// Root part plus the grab-hint part, added once.
		assertEquals(2, f.partCount);
	}

	/** isIdle is Fighter's own rule (action Idle, empty queue) when asked through Actor. */
	@Test
	public void fighterPredicatesOverrideActors() {
		Actor plain = new Actor();
		plain.state = 3;
		assertTrue(plain.isIdle());
		Actor f = new Fighter();
		f.state = 3;
		assertFalse(f.isIdle());
	}

	/** Format 1 keeps the root sequence (not the frame) and the state. */
	@Test
	public void actorSnapshotRoundTrip() {
		short[] record = {14, 0, 96, 96, 91, 0, 8, 0};
		Actor a = new Actor();
		a.loadFromRecord(record, record.length, 0);
		a.rootPart.setSeq(7);
		a.state = 17;
		short[] data = new short[4];
		a.writeSnapshot(data, 0);
		Actor b = new Actor();
		b.loadFromRecord(record, record.length, 0);
		b.readSnapshot(data, 0);
		assertEquals(7, b.rootPart.seq);
		assertEquals(17, b.state);
		assertEquals(a.posX, b.posX);
		assertEquals(a.posY, b.posY);
	}

	/** Format 2 (guards) goes through Fighter's override: action, health and facing come back. */
	@Test
	public void fighterSnapshotRoundTrip() {
		short[] record = {18, 0, 144, 80, 92, 0, 0, -1, 0};
		Fighter g = fighter(record);
		((Actor) g).updateLogic();
		short[] data = new short[4];
		((Actor) g).writeSnapshot(data, 0);
		assertTrue(data[2] != 0 || data[3] != 0);
		Fighter h = fighter(record);
		((Actor) h).readSnapshot(data, 0);
		assertEquals(g.currentAction, h.currentAction);
		assertEquals(g.getHealth(), h.getHealth());
		assertEquals(-1, h.facing);
		assertEquals(g.posX, h.posX);
	}

	/** Tile markers past the 85th keep their own owner instead of sharing a slot. */
	@Test
	public void markersPastEightyFiveKeepTheirOwner() throws Exception {
		Actor.allocateBuffers();
		Actor.clearSlots();
		Method claim = Actor.class.getDeclaredMethod("claimTiles", int.class, int.class, boolean.class);
		claim.setAccessible(true);
		Actor a = new Actor();
		int[] owners = new int[87];
		for (int i = 0; i < 87; i++) {
			// 85 markers for slot 1, then one each for slots 2 and 3.
			owners[i] = i < 85 ? 1 : i - 83;
			a.slot = owners[i];
			Actor.setBox(a.box, i % 10 * 16, 0, i % 10 * 16, 0);
			a.posY = i / 10 * 16 + 8;
			claim.invoke(a, 2, -1, false);
		}
		for (int i = 0; i < 87; i++) {
			int raw = Game.tileValueAt(i % 10, i / 10);
			assertEquals(1, raw & 1);
			assertEquals("marker " + i, owners[i], Actor.slotValue(raw, 1));
		}
	}

	/** A zone with no event (extra 3 < 0) still leaves set-up and stops moving. */
	@Test
	public void zoneWithoutEventLeavesSetUp() {
		short[] record = {1, 0, 1600, 1600, 93, 0, 0, 48, 32, 1, -1, 0, 0};
		Actor z = new Actor();
		z.loadFromRecord(record, record.length, 0);
		z.updateLogic();
		int x = z.posX;
		int y = z.posY;
		z.updateLogic();
		assertEquals(4, z.state);
		assertEquals(x, z.posX);
		assertEquals(y, z.posY);
	}

	/** A guard that falls with no opponent set does not fail. */
	@Test
	public void guardFallsWithoutOpponent() {
		Fighter g = fighter(new short[] {18, 0, 144, 80, 94, 0, 0, 1, 0});
		((Actor) g).updateLogic();
		Fighter.opponent = null;
		assertTrue(g.changeAction(53));
	}

	private static int passTicks(Sprite s, int seq) {
		int ticks = 0;
		for (int i = 0; i < s.anim.frameCount(seq); i++) {
			ticks += Math.max(1, s.anim.frameDelay(seq, i));
		}
		return ticks;
	}

	/** isFinished turns true once the sequence has played through, also when it chains. */
	@Test
	public void spriteFinishesAfterOnePass() {
		Sprite s = new Sprite();
		s.anim = Game.getAnimation(0);
		s.setSeq(1);
		int ticks = passTicks(s, 1);
		for (int i = 1; i < ticks; i++) {
			s.tick();
			assertFalse(s.isFinished());
		}
		s.tick();
		assertTrue(s.isFinished());
		s.setSeq(2, 1);
		assertFalse(s.isFinished());
		for (int i = passTicks(s, 2); i > 0; i--) {
			s.tick();
		}
		assertTrue(s.isFinished());
		assertEquals(1, s.seq);
	}

	/** moveTo and fadeRange use their arguments. */
	@Test
	public void spriteMoveAndFadeUseArguments() {
		Sprite s = new Sprite();
		s.anim = Game.getAnimation(0);
		s.setSeq(0);
		s.setPos(0, 0);
		s.moveTo(30, -60, 3);
		s.fadeRange(0, 255, 3);
		for (int i = 0; i < 3; i++) {
			assertFalse(s.isDone());
			s.tick();
		}
		assertTrue(s.isDone());
		assertEquals(30, s.x);
		assertEquals(-60, s.y);
		assertEquals(255, s.getFadeLevel());
	}
}
