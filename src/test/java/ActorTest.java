/*
 * Builds small stages through TestSupport and drives Level and Actor with them. The first test
 * moves the player far right and ticks the level until a distant record gains an actor and a
 * moving one is dropped and written back to Level.workBuffer. The second paints the player's frame
 * onto a blank screen, once facing right and once facing left. The third checks overlap and target
 * search against positions worked out by hand from the sprite boxes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level's entities, played from records {kind, level, sprite, state, x, y} of sprites.bin's sprites. */
public class ActorTest {

	@BeforeClass
	public static void device() {
		TestSupport.device();
	}

	@Test
	public void recordsComingIntoViewGetActorsAndLeavingOnesSaveWhereTheyMoved() throws Exception {
		TestSupport.stage(60, 20, new int[][] {{0, 0, 0, 0, 40, 100}, {3, 0, 2, 0, 60, 100}, {3, 0, 2, 0, 80, 100},
				{3, 0, 2, 0, 100, 100}, {2, 0, 0, 1, 600, 90}, {2, 0, 1, 0, 200, 120}});
		assertNull(Level.entities[4]);
		Actor walker = Level.entities[5];
		assertEquals(2, walker.kind);
		assertEquals(200 << 8, walker.posX);
		assertEquals(120 << 8, walker.posY);
		// Two pixels a tick, as drifts are pixels times 256.
		walker.driftX = 2 << 8;

		// With the player at x 700, the record at x 600 gains an actor and the walker at about 200
		// loses its own; the loop stops when slot 5 empties and fails after 200 ticks.
		Level.entities[0].posX = 700 << 8;
		boolean arrived = false;
		for (int i = 0; Level.entities[5] != null; i++) {
			assertTrue(i < 200);
			Game.level.updateVisible();
			Actor a = Level.entities[4];
			if (a != null && !arrived) {
				arrived = true;
				assertEquals(2, a.kind);
				// The state comes from the record's fourth value, 1.
				assertEquals(1, a.state);
				assertEquals(600 << 8, a.posX);
				assertEquals(90 << 8, a.posY);
			}
		}
		assertTrue(arrived);
		assertTrue(walker.posX > 200 << 8);
		// The walker's record starts at 5 * 19; its x and y shorts at +7 and +9 hold whole pixels,
		// so x matches posX >> 8 and y stays 120.
		assertEquals(walker.posX >> 8, Game.readShortAt(Level.workBuffer, 5 * 19 + 7));
		assertEquals(120, Game.readShortAt(Level.workBuffer, 5 * 19 + 9));
	}

	@Test
	public void renderDrawsTheSpritesPiecesAtItsScreenPositionMirroredWhenFacingLeft() throws Exception {
		TestSupport.stage(60, 20, new int[][] {{0, 0, 0, 0, 40, 100}});
		Actor player = Level.entities[0];
		Level.sprites[0].spriteImage = TestSupport.coordinates(32, 32);
		player.posX = 100 << 8;
		player.posY = 200 << 8;

		// Frame 0 of sprite 0: rectangle (0, 0, 16, 16) at (-8, -32) and (16, 0, 16, 16) at (-8, -16).
		Image screen = TestSupport.screen(240, 320, 0);
		player.setState(0, 1);
		player.render(20, 50);
		// x is 100 - 20 - 8 = 72 and y is 200 - 50 - 32 = 118, so source pixel (0, 0) lands at
		// (72, 118).
		assertEquals(TestSupport.source(0, 0), TestSupport.rgb(screen, 72, 118));
		assertEquals(TestSupport.source(15, 15), TestSupport.rgb(screen, 87, 133));
		assertEquals(TestSupport.source(16, 0), TestSupport.rgb(screen, 72, 134));
		assertEquals(TestSupport.source(31, 15), TestSupport.rgb(screen, 87, 149));
		assertEquals(0, TestSupport.rgb(screen, 71, 118));
		assertEquals(0, TestSupport.rgb(screen, 88, 150));

		screen = TestSupport.screen(240, 320, 0);
		player.setState(0, -1);
		player.render(20, 50);
		// Mirrored, source column 15 now sits at the piece's left edge, x 72.
		assertEquals(TestSupport.source(15, 0), TestSupport.rgb(screen, 72, 118));
		assertEquals(TestSupport.source(0, 15), TestSupport.rgb(screen, 87, 133));
		assertEquals(TestSupport.source(31, 0), TestSupport.rgb(screen, 72, 134));
		assertEquals(TestSupport.source(16, 15), TestSupport.rgb(screen, 87, 149));
	}

	@Test
	public void probeAndTargetsAreFoundWhereTheBoxesOverlapOnly() throws Exception {
		// Sprite 0's body is (-8, -32, 16, 32) and action 1's box (8, -24, 16, 16); sprite 1's body is
		// (-12, -24, 24, 24).
		TestSupport.stage(60, 20, new int[][] {{0, 0, 0, 0, 180, 100}, {2, 0, 1, 0, 200, 100}, {3, 0, 1, 0, 140, 300}});
		Actor player = Level.entities[0];
		Level.probe.posX = 200 << 8;
		Level.probe.posY = 110 << 8;
		assertTrue(Level.overlapsAny(Level.probe));
		Level.probe.posX = 150 << 8;
		Level.probe.posY = 200 << 8;
		assertFalse(Level.overlapsAny(Level.probe));

		assertNull(Level.findTarget(player));
		player.setState(1, 1);
		// Action 1's box from x 180 spans x 188 to 204 and y 76 to 92, which meets entity 1's body
		// at x 188 to 212 and y 76 to 100.
		assertSame(Level.entities[1], Level.findTarget(player));
		player.posX = 100 << 8;
		// From x 100 the box spans x 108 to 124 and misses that body.
		assertNull(Level.findTarget(player));

		Actor other = Level.entities[2];
		assertNotNull(other);
		other.posX = 120 << 8;
		other.posY = 100 << 8;
		assertNull("kind 3 is no target", Level.findTarget(player));
		other.kind = 7;
		// At (120, 100) its body spans x 108 to 132, so only the kind change makes it found.
		assertSame(other, Level.findTarget(player));
	}
}
