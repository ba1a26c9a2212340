package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class AnimationTest {

	/** Every index Game.getAnimation is asked for: actor attr 5 (0 for 0x1C0000), fixed ones, effects. */
	private static final int[] INDICES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };

	private static int le16(byte[] d, int i) {
		return (short) ((d[2 * i] & 0xFF) | (d[2 * i + 1] & 0xFF) << 8);
	}

	@Test
	public void shippedDataLoadsAndCoversEveryFighterAction() throws Exception {
		for (int i = 0; i < INDICES.length; i++) {
			assertNotNull("anim " + INDICES[i], Animation.load(INDICES[i]));
		}
		assertNull(Animation.load(20));
		// Box assets: count then rows of 3; offset assets: count then pairs; asset 8: pairs.
		int[] boxRows = new int[4];
		for (int k = 0; k < 4; k++) {
			byte[] box = Game.readAsset(2 * k);
			byte[] off = Game.readAsset(2 * k + 1);
			boxRows[k] = le16(box, 0);
			assertEquals(2 + boxRows[k] * 6, box.length);
			assertEquals(2 + le16(off, 0) * 4, off.length);
			for (int r = 0; r < boxRows[k]; r++) {
				assertTrue(le16(box, 1 + r * 3 + 2) < le16(off, 0));
			}
		}
		assertEquals(0, Game.readAsset(8).length % 4);
		Fighter.loadTables(0);
		assertNotNull("tables read to the end", Fighter.effectOffsets);

		Field f = Fighter.class.getDeclaredField("animIdTable");
		f.setAccessible(true);
		int[][] ids = (int[][]) f.get(null);
		int[] anims = { 0, 5, 6, 7 };
		for (int k = 0; k < 4; k++) {
			Animation a = Animation.load(anims[k]);
			int[] seqs = ids[k];
			for (int i = 0; i <= seqs.length; i++) {
				// The last check is the kind's death pose.
				int seq = i < seqs.length ? seqs[i] : Fighter.deathFrames[k][3];
				if (seq < 0) {
					continue;
				}
				assertTrue("kind " + k + " seq " + seq, a.frameCount(seq) > 0);
				for (int fr = 0; fr < a.frameCount(seq); fr++) {
					assertTrue(a.frameDelay(seq, fr) > 0);
					assertTrue(a.boxIndex(seq, fr) < boxRows[k]);
				}
			}
		}
		// Effect offsets cover the pickup (seq 16: pair f) and potion (seq 50: pair f + 2) frames.
		Animation player = Animation.load(0);
		assertTrue(Fighter.effectOffsets.length >= 2 * player.frameCount(16));
		assertTrue(Fighter.effectOffsets.length >= 2 * (player.frameCount(50) + 2));
	}

	@Test
	public void rootMotionMatchesThePlannedDistances() {
		Animation p = Animation.load(0);
		// Climb up (2): a hang (feet at floor - 17) to the floor above; down (0 then 1) the reverse.
		assertEquals(-79, p.frameOffsetY(92, p.frameCount(92) - 1));
		assertEquals(79, p.frameOffsetY(88, p.frameCount(88) - 1) + p.frameOffsetY(8, p.frameCount(8) - 1));
		// Grab jump (11) ends at the hang height, GrabFall (9) drops back to the floor.
		assertEquals(-17, p.frameOffsetY(89, p.frameCount(89) - 1));
		assertEquals(17, p.frameOffsetY(93, p.frameCount(93) - 1));
		// The standing jump (20) lands in chooseJump's floor span 144..176; a run cycle is a cell.
		assertEquals(160, p.frameOffsetX(95, p.frameCount(95) - 1));
		assertEquals(0, p.frameOffsetY(95, p.frameCount(95) - 1));
		assertEquals(48, p.frameOffsetX(69, p.frameCount(69) - 1));
		// Fighter skips the first update of a sequence, so a moving sequence starts with no step.
		assertEquals(0, p.frameOffsetX(2, 0));
	}

	@Test
	public void boundsMirrorAndUnion() {
		Animation p = Animation.load(0);
		int[] out = new int[4];
		// Combat idle (seq 49) reaches 36 px to the front: -12, -64, 36, 0.
		p.computeBounds(out, 49, 0, 100, 200, 0);
		assertEquals(88, out[0]);
		assertEquals(136, out[1]);
		assertEquals(136, out[2]);
		assertEquals(200, out[3]);
		p.computeBounds(out, 49, 0, 100, 200, 1);
		assertEquals(64, out[0]);
		assertEquals(112, out[2]);
		p.computeBounds(out, 49, 0, 100, 200, 3);
		assertEquals(200, out[1]);
		assertEquals(264, out[3]);
		// Die (67): standing frames, then lying (-32, -12, 32, 0); frame -1 is the union.
		p.computeBounds(out, 67, -1, 0, 0, 0);
		assertEquals(-32, out[0]);
		assertEquals(-64, out[1]);
		assertEquals(32, out[2]);
		assertEquals(0, out[3]);
	}

	@Test
	public void durationsAliasesAndMissingSequences() {
		Animation p = Animation.load(0);
		// LongJump: 13 frames of 2 updates.
		assertEquals(26, p.totalDuration(91));
		// 15 is declared as a copy of 89.
		assertEquals(p.totalDuration(89), p.totalDuration(15));
		assertEquals(p.frameOffsetX(89, 4), p.frameOffsetX(15, 4));
		assertEquals(0, p.frameCount(0));
		assertEquals(0, p.totalDuration(200));
		assertEquals(1, p.frameDelay(200, 0));
	}
}
