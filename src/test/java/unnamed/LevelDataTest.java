package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped levels through Game's loader: every mode Actor and Fighter give logic to is there
 * with the record extras it reads, and every actor stands on a floor unless it floats.
 */
public class LevelDataTest {
	/** Modes with update logic */
	private static final int[] MODES = {0, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16};

	@BeforeClass
	public static void setUp() {
		Game.init();
	}

	/** Number of record extras the actor's mode (and kind) reads. */
	private static int extrasRead(Actor a) {
		switch (a.mode) {
		case 0:
		case 3:
		case 4:
			return 5;
		case 2:
			return 3;
		case 5:
			return a.kind == 54 ? 6 : 5;
		case 12:
			return 2;
		case 13:
			return a.kind == 8 || a.kind == 12 ? 1 : 1 + (a.kind - 5) % 4 + 1;
		case 14:
			return 6;
		case 7:
		case 8:
		case 15:
			return 1;
		default:
			return 0;
		}
	}

	@Test
	public void everyLevelHoldsItsModesWithTheirExtras() {
		assertTrue(Game.levelCount >= 2);
		for (int n = 0; n < Game.levelCount; n++) {
			Game.startLevel(n);
			assertNotNull("player of level " + n, Game.player);
			boolean[] seen = new boolean[32];
			for (int i = 0; i < Game.actorCount; i++) {
				Actor a = Game.actors[i];
				seen[a.mode] = true;
				int count = extrasRead(a);
				if (count > 0) {
					try {
						a.getExtra(count - 1);
					} catch (RuntimeException e) {
						fail("level " + n + " id " + Game.actorIds[i] + " lacks extra " + (count - 1));
					}
				}
			}
			for (int m = 0; n == 0 && m < MODES.length; m++) {
				assertTrue("mode " + MODES[m], seen[MODES[m]]);
			}
		}
	}

	@Test
	public void actorsStandOnFloorsOrFloat() {
		for (int n = 0; n < Game.levelCount; n++) {
			Game.startLevel(n);
			for (int i = 0; i < Game.actorCount; i++) {
				Actor a = Game.actors[i];
				// Zones and the path actor float; loose and hidden floors are floor themselves
				if (a.mode == 2 || a.mode == 14 || a.mode == 8 || a.mode == 9) {
					continue;
				}
				String what = "level " + n + " id " + Game.actorIds[i];
				// Feet on a floor row's top (96k+80) or, snapped, at its bottom (96k+96)
				assertTrue(what, a.posY % 96 == 80 || a.posY % 96 == 0);
				int row = (a.posY - 1) / 96 * 6 + 5;
				int tile = Game.tileAt(a.posX / 16, row);
				assertTrue(what + " tile " + tile, tile >= 0 && (1 << tile & 0xF1D) != 0);
			}
		}
	}

	@Test
	public void hiddenFloorBridgesItsGapFromTheStart() {
		Game.init();
		Game.startLevel(0);
		Actor hidden = null;
		for (int i = 0; i < Game.actorCount; i++) {
			if (Game.actors[i].mode == 9) {
				hidden = Game.actors[i];
			}
		}
		int col = hidden.posX / 16;
		int row = (hidden.posY - 8) / 16;
		assertEquals(-1, Game.tileAt(col, row));
		// startStats sets stat 3, so the first update claims the gap as floor
		Game.update();
		assertTrue((1 << Game.tileAt(col, row) & 0xF1D) != 0);
	}
}
