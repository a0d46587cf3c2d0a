/*
 * Builds small stages through TestSupport.stage and checks Level's static state: checkpointing to
 * a backup buffer and rolling back, camera and player bounds, the camera shake, and look-ups by
 * kind, level, state and place. Each call to updateVisible runs one tick of camera movement and
 * record streaming, so the tests drive the level by calling it repeatedly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level's checkpoint, camera range, shake and record look-ups; records are {kind, level, sprite, state, x, y}. */
public class LevelTest {

	@BeforeClass
	public static void device() {
		TestSupport.device();
	}

	/**
	 * Each call is one tick of camera movement and record loading.
	 */
	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			Game.level.updateVisible();
		}
	}

	static int playerX() {
		// Converts from 8-bit fixed point to pixels.
		return Level.entities[0].posX >> 8;
	}

	/** 0 the player, 1 to 3 and 90 to 99 beside it, 4 to 59 crowding one screen far right, 60 to 89 out of reach. */
	static int[][] crowdedStage() {
		int[][] records = new int[100][];
		for (int i = 0; i < 100; i++) {
			if (i == 0) {
				records[i] = new int[] {0, 0, 0, 0, 40, 300};
			} else if (i <= 3 || i >= 90) {
				// i % 90 * 10 places records 1 to 3 at x 50 to 70 and records 90 to 99 at x 40 to
				// 130, near the player.
				records[i] = new int[] {3, 0, 1, 0, 40 + i % 90 * 10, 300};
			} else if (i < 60) {
				// Places 56 records in a grid of 8 columns 28 apart and 7 rows 30 apart, starting
				// at (2000, 200).
				records[i] = new int[] {2, 0, 1, 0, 2000 + (i - 4) % 8 * 28, 200 + (i - 4) / 8 * 30};
			} else {
				// Records 60 to 89 sit at x 3060 to 3089 and y 600.
				records[i] = new int[] {2, 0, 1, 0, 3000 + i, 600};
			}
		}
		return records;
	}

	@Test
	public void checkpointAndRollBack() throws Exception {
		TestSupport.stage(200, 40, crowdedStage());
		Actor pooled = Level.entities[95];
		assertNotNull(pooled);
		pooled.posX = 171 << 8;
		pooled.state = 0;
		Level.syncState(true);
		// Each record takes 19 bytes, with x as a short at offset 7, so record 95's x sits at 95 ×
		// 19 + 7.
		assertEquals(171, Game.readShortAt(Level.backupBuffer, 95 * 19 + 7));

		// Byte 8 belongs to that short. Rolling back restores 171 from the backup and drops slot
		// 95, while slot 1 stays.
		Level.workBuffer[95 * 19 + 8] = 99;
		Level.syncState(false);
		assertEquals(171, Game.readShortAt(Level.workBuffer, 95 * 19 + 7));
		assertNull(Level.entities[95]);
		assertNotNull(Level.entities[1]);
		// Back in view, the record comes back as it was checkpointed, not as it was loaded.
		Game.level.updateVisible();
		assertEquals(171, Level.entities[95].posX >> 8);

		// Twelve rounds of loading and rolling back leave no slot marked as taken.
		for (int round = 0; round < 12; round++) {
			Game.level.updateVisible();
			Level.syncState(false);
		}
		int taken = 0;
		for (int i = 0; i < 100; i++) {
			if (Level.slotTaken[i]) {
				taken++;
			}
		}
		assertEquals(0, taken);

		// Moved onto the crowded screen, all 56 records 4 to 59 must be in view and loaded at
		// once.
		Level.entities[0].posX = 2100 << 8;
		Level.entities[0].posY = 290 << 8;
		ticks(300);
		for (int i = 4; i < 60; i++) {
			assertTrue(Game.level.isInView(Level.cameraX, Level.cameraY, i));
			assertNotNull("record " + i, Level.entities[i]);
		}
	}

	/** The player keeps stepping to x, as if it walked there. */
	static void walkTo(int x) {
		// 150 steps give the camera time to settle.
		for (int i = 0; i < 150; i++) {
			Level.entities[0].posX = x << 8;
			Game.level.updateVisible();
		}
	}

	@Test
	public void boundsHoldTheCameraAndThePlayerInsideTheirRange() throws Exception {
		TestSupport.stage(100, 20, new int[][] {{0, 0, 0, 0, 800, 100}});
		// The camera is held to 400 to 1000 - 240 = 760, and the player to camera + 24 up to
		// camera + 240.
		Level.setBounds(400, 1000);
		walkTo(1200);
		assertEquals(760, Level.cameraX);
		assertTrue(playerX() > 760 + 24 && playerX() < 760 + 240);
		walkTo(300);
		assertEquals(400, Level.cameraX);
		// Walking to 300 pushes the player to 400 + 24.
		assertEquals(400 + 24, playerX());

		Level.resetBounds();
		walkTo(1200);
		// Without bounds, the camera follows 120 behind the player: 1200 - 120 = 1080.
		assertEquals(1200 - 120, Level.cameraX);
		// Bounds of -1 keep the camera at 1080, and the player stops at 1080 + 24.
		Level.setBounds(-1, -1);
		walkTo(600);
		assertEquals(1080, Level.cameraX);
		assertEquals(1080 + 24, playerX());

		// A bound past the map's 100 tiles stops at 1600 - 240 = 1360.
		Level.setBounds(0, 5000);
		walkTo(1590);
		assertEquals(1600 - 240, Level.cameraX);
		Level.resetBounds();
	}

	@Test
	public void aShakeMovesTheCameraBothWaysAndEndsWhereItBegan() throws Exception {
		TestSupport.stage(100, 40, new int[][] {{0, 0, 0, 0, 800, 300}});
		ticks(5);
		int start = Level.cameraX;
		// The shake reaches 5 to the left of the start and some distance to the right, and it is
		// back at the start after 9 ticks.
		Level.setOffsets(3, 5, 0);
		int min = start;
		int max = start;
		for (int i = 0; i < 6; i++) {
			ticks(1);
			min = Math.min(min, Level.cameraX);
			max = Math.max(max, Level.cameraX);
		}
		assertEquals(start - 5, min);
		assertTrue(max > start);
		ticks(3);
		assertEquals(start, Level.cameraX);
	}

	@Test
	public void recordsAreFoundByTypeLevelStateAndPlace() throws Exception {
		TestSupport.stage(60, 20, new int[][] {{0, 0, 0, 0, 40, 100}, {23, 4, 0, 0, 60, 100}, {23, 4, 0, 1, 80, 100},
				{23, 3, 0, 0, 100, 100}, {22, 0, 0, 1, 120, 100}, {3, 0, 1, 0, 140, 100}});
		// Kind 23 occurs in the records; kind 9 does not.
		assertFalse(Level.isUnused(23));
		assertTrue(Level.isUnused(9));
		// Record 2 is the kind 23 record in state 1. No record has state 5, so that look-up gives
		// 0.
		assertEquals(2, Level.findByType(23, 1));
		assertEquals(0, Level.findByType(23, 5));
		// Record 4 is kind 22 in state 1. Once its state is 0, the look-up gives 0.
		assertEquals(4, Level.findFirstKind22());
		Level.entities[4].state = 0;
		assertEquals(0, Level.findFirstKind22());

		// Only record 2 is moved, to (50, 60), and its state is set to levelRules[0][0]; records 1
		// and 3 keep their places.
		Level.placeTarget(50, 60);
		assertEquals(50 << 8, Level.entities[2].posX);
		assertEquals(60 << 8, Level.entities[2].posY);
		assertEquals(Level.levelRules[0][0], Level.entities[2].state);
		assertEquals(60 << 8, Level.entities[1].posX);
		assertEquals(100 << 8, Level.entities[3].posX);
	}

	@Test
	public void visibleRecordsOfKinds2_3And38AreCollectedAndStatsReset() throws Exception {
		TestSupport.stage(60, 40, new int[][] {{0, 0, 0, 0, 40, 100}, {2, 0, 1, 0, 100, 50}, {3, 0, 1, 0, 300, 50},
				{5, 0, 1, 0, 150, 150}, {38, 0, 1, 0, 200, 200}});
		// Moving the live entity shows that visibleX reads its current place (110) rather than the
		// loaded 100.
		Level.entities[1].posX = 110 << 8;
		Level.collectVisible();
		// Only records 1 and 4 are counted: kind 5 is not counted, and neither is the kind 3
		// record at x 300.
		assertEquals(2, Game.visibleCount);
		assertEquals(1, Level.getVisibleIndex(0));
		assertEquals(4, Level.getVisibleIndex(1));
		assertEquals(110, Level.visibleX[0]);
		assertEquals(50, Level.visibleY[0]);
		assertEquals(200, Level.visibleX[1]);
		assertEquals(200, Level.visibleY[1]);
		Level.resetStats();
		assertEquals(0, Game.visibleCount);
		assertEquals(0, Level.visibleX[0]);
		assertEquals(0, Level.visibleY[1]);
	}
}
