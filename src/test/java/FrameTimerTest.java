/*
 * Checks that randomBelow stays within 0 to n - 1 and reaches every value. Also checks that
 * everyNthTick and everyNthFrame keep separate counters: interleaved calls do not advance each
 * other, so ticks of 3 turn true only on their third call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.render.FrameTimer;

public class FrameTimerTest {

	@Test
	public void randomBelowStaysInRange() {
		boolean[] seen = new boolean[7];
		// 1000 draws over 7 values are expected to hit each one at least once.
		for (int i = 0; i < 1000; i++) {
			int r = FrameTimer.randomBelow(7);
			assertTrue(r >= 0 && r < 7);
			seen[r] = true;
		}
		for (int i = 0; i < 7; i++) {
			assertTrue(seen[i]);
		}
		assertEquals(0, FrameTimer.randomBelow(1));
	}

	@Test
	public void ticksAndFramesAreCountedApart() {
		// An interval of 1 is true at once and restarts the count.
		assertTrue(FrameTimer.everyNthTick(1));
		assertTrue(FrameTimer.everyNthFrame(1));
		assertFalse(FrameTimer.everyNthTick(3));
		assertFalse(FrameTimer.everyNthFrame(2));
		assertFalse(FrameTimer.everyNthTick(3));
		assertTrue(FrameTimer.everyNthFrame(2));
		assertTrue(FrameTimer.everyNthTick(3));
		assertFalse(FrameTimer.everyNthFrame(2));
		assertFalse(FrameTimer.everyNthTick(3));
	}
}
